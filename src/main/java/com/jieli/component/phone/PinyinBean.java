/*
 * Holds the three spellings of one name that PinyinUtil.getPinYin builds together in a single pass
 * over the name.
 */
package com.jieli.component.phone;

/**
 * <b>功能描述:</b> 拼音类
 */
public class PinyinBean {
    private String pinyinName;      //拼音（原始全拼）
    /**
     * Same syllables as pinyinName after similar-sound merging, so near-homophones give the same
     * string for fuzzy matching.
     */
    private String pinyinNameWithNoMatch; //拼音（相似音归并后的全拼）
    /**
     * One character per source character: the first letter of the merged syllable, or the ASCII
     * character itself.
     */
    private String letterName;      //拼音标识符（首字母）

    public void setPinyinNameWithNoMatch(String pinyinNameWithNoMatch) {
        this.pinyinNameWithNoMatch = pinyinNameWithNoMatch;
    }

    public void setPinyinName(String pinyinName) {
        this.pinyinName = pinyinName;
    }

    public void setLetterName(String letterName) {
        this.letterName = letterName;
    }

    public String getPinyinNameWithNoMatch() {
        return pinyinNameWithNoMatch;
    }

    public String getPinyinName() {
        return pinyinName;
    }

    @Override
    public String toString() {
        return "PinyinBean{" +
                "pinyinName='" + pinyinName + '\'' +
                ", pinyinNameWithNoMatch='" + pinyinNameWithNoMatch + '\'' +
                ", letterName='" + letterName + '\'' +
                '}';
    }

    public String getLetterName() {
        return letterName;
    }
}
