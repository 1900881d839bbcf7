/*
 * Converts a name into a PinyinBean holding its full pinyin, a merged-sound pinyin and its
 * initials. Characters above 128 are converted with pinyin4j in lowercase with no tones and ü
 * written as v. Other characters are copied unchanged into all three spellings.
 */
package com.jieli.component.phone;

import android.util.Log;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * <b>功能描述:</b> 汉字转拼音（方便模糊匹配）
 */
public class PinyinUtil {
    private static String TAG = PinyinUtil.class.getSimpleName();

    /**
     * 汉字转为汉语拼音（全拼、相似音归并后的全拼及首字母），英文字符不变
     *
     * @param chines 汉字
     * @return 拼音
     */
    public static PinyinBean getPinYin(String chines) {
        StringBuffer letterName = new StringBuffer();
        String pinyinName = "";
        String pinyinNameWithNoMatch = "";
        try {
            char[] nameChar = chines.toLowerCase(Locale.CHINA).toCharArray();
            HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
            defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
            for (int i = 0; i < nameChar.length; i++) {
                // Characters up to 128 (ASCII letters, digits, spaces) are copied as-is. Anything
                // above, including Chinese characters, goes to pinyin4j.
                if (nameChar[i] > 128) {
                    try {
                        // Index 0 takes the first reading of a polyphonic character. For
                        // characters with no pinyin the library returns null, so indexing throws,
                        // the inner catch logs it, and that character is dropped from all three
                        // spellings.
                        String py = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0];
                        pinyinName += py;
                        //相似音归并，便于模糊匹配
                        py = py.replace("ang", "an")
                                .replace("eng", "en")
                                .replace("ing", "in")
                                .replace("ch", "c")
                                .replace("sh", "s")
                                .replace("zh", "z")
                                .replace("hu", "wu")
                                .replace("long", "rong")
                                .replace("yun", "yue");
                        // The replacements run in order on each syllable: "zhang" becomes "zhan",
                        // then "zan". "huang" becomes "huan", then "wuan".
                        pinyinNameWithNoMatch += py;
                        // The initial is taken after merging, so a syllable starting with "hu"
                        // gives 'w', not 'h'.
                        letterName.append(py.charAt(0));
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage());
                    }
                } else {
                    letterName.append(nameChar[i]);
                    pinyinName += nameChar[i];
                    pinyinNameWithNoMatch += nameChar[i];
                }
            }

        } catch (Exception e) {
            // A null name fails at toLowerCase and lands here, and the bean is then built from
            // empty strings.
            e.printStackTrace();
        }
        PinyinBean bean = new PinyinBean();
        bean.setPinyinName(pinyinName);
        bean.setPinyinNameWithNoMatch(pinyinNameWithNoMatch);
        bean.setLetterName(letterName.toString());
        return bean;
    }

}
