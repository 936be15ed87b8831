/*
 * Checks PinYinHelper on mixed text: outer spaces are dropped, stringPinYin keeps the inner space
 * and adds none between readings, stringFirstLetter drops the space, and blank input gives null.
 */
package com.smart.common.util

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertNull

class PinYinHelperTest {

    @Test
    void pinyinKeepsInnerSpacesAndLatinLetters() {
        assertEquals('zhong guoA', PinYinHelper.stringPinYin(' 中 国A '))
        assertEquals('zgA', PinYinHelper.stringFirstLetter(' 中 国A '))
        assertEquals('丆guo', PinYinHelper.stringPinYin('丆国')) // in the range, but no reading
        assertEquals((char) 'z', PinYinHelper.charPinYinFirstLetter((char) '中'))
        // A space has no reading, so the per-character call gives null.
        assertNull(PinYinHelper.charPinYin((char) ' '))
        assertNull(PinYinHelper.stringFirstLetter('   '))
    }
}
