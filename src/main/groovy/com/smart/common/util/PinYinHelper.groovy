/*
 * Converts Chinese characters to pinyin without tones, using pinyin4j one character at a time.
 * charPinYin does the conversion, and the first-letter and whole-string methods loop over
 * characters and call it. The static block sets up both formats once, and the lowercase one is
 * used whenever no format is given.
 */
package com.smart.common.util

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

class PinYinHelper {
    private static final HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat()
    private static final HanyuPinyinOutputFormat uppercaseFormat = new HanyuPinyinOutputFormat()

    static  {
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE)
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE)
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V)

        uppercaseFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE)
        uppercaseFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE)
        uppercaseFormat.setVCharType(HanyuPinyinVCharType.WITH_V)
    }

    /**
     * 汉字范围
     */
    private static final def hzRange = ('\u4E00'..'\u9FA5')

    /**
     * Returns null for a space and the first listed reading for a character in the range. Any
     * other character, or one in the range with no reading, comes back as its own one-character
     * string, so 'A' gives "A". A null format falls back to lowercase.
     */
    public final static String charPinYin(HanyuPinyinOutputFormat format, char hanZi) {
        String pinYin = null

        if (!format) {
            format = defaultFormat
        }

        if (hanZi == ' ') {
            return pinYin
        }

        if (hzRange.contains(hanZi)) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(hanZi, format)
            pinYin = readings ? readings[0] : hanZi.toString()
        } else {
            pinYin = hanZi.toString()
        }

        return pinYin
    }

    public final static String charPinYin(char hanZi) {
        charPinYin(defaultFormat, hanZi)
    }

    public final static char charPinYinFirstLetter(HanyuPinyinOutputFormat format, char hanZi) {
        String py = charPinYin(format, hanZi)
        // Takes the first letter of the pinyin, so a character read as "zhong" gives 'z' in the
        // lowercase format.
        py?.toCharArray()[0]
    }

    public final static char charPinYinFirstLetter(char hanZi) {
        charPinYinFirstLetter(defaultFormat, hanZi)
    }

    public final static String stringPinYin(String hzStr) {
        if (!hzStr) {
            return null
        }

        // Trimming drops outer spaces only; inner spaces are kept, because charPinYin would return
        // null for them.
        def hzChars = hzStr.trim().toCharArray()
        def sb = new StringBuilder()
        hzChars.each {
            // spaces are kept as they are
            if (it == 32) {
                sb.append(it)
            } else {
                sb.append(charPinYin(it))
            }
        }
        sb.toString()
    }

    /**
     * 获取字符串首字母，忽略空格
     */
    public final static String stringFirstLetter(String hzStr) {
        // Spaces are removed before the loop, so charPinYinFirstLetter never gets a space, which
        // has no pinyin. Input made only of spaces returns null.
        def hz = hzStr?.replaceAll(' ', '')

        if (!hz) {
            return null
        }

        def hzChars = hz.toCharArray()

        def sb = new StringBuilder()
        hzChars.each {
            // A non-Chinese character adds itself unchanged, so "7A" gives "7A".
            sb.append(charPinYinFirstLetter(it))
        }
        sb.toString()
    }
}
