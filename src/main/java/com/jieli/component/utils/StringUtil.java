package com.jieli.component.utils;

/**
 * Text normalisation for name search.
 */
public class StringUtil {

    /**
     * Keeps only CJK characters, letters and digits: "张 三-Li!" gives "张三Li".
     */
    public static String removeAllMark(String text) {
        if (text == null) return null;
        // \p{L} already covers Han characters; only decimal digits are kept, so '½' is removed.
        return text.replaceAll("[^\\p{IsHan}\\p{L}\\p{Nd}]", "");
    }

    /**
     * True when the text is not empty and made only of ASCII letters and digits.
     */
    public static boolean isAllLetterAndNum(String text) {
        return text != null && text.matches("[A-Za-z0-9]+");
    }
}
