/*
 * Checks that SaasCheckCodeUtils.getDefaultCode gives a captcha: four letters or digits of text
 * that differ between two calls, and JPEG bytes that ImageIO reads back with a non-empty size.
 */
package com.smart.common.util

import org.junit.jupiter.api.Test

import javax.imageio.ImageIO
import java.awt.image.BufferedImage

import static org.junit.jupiter.api.Assertions.*

class SaasCheckCodeUtilsTest {

    @Test
    void captchaIsAJpegOfRandomText() {
        CheckCode first = SaasCheckCodeUtils.getDefaultCode()
        CheckCode second = SaasCheckCodeUtils.getDefaultCode()
        assertTrue(first.codeText ==~ /[A-Za-z0-9]{4}/, first.codeText)
        // There are 62^4 possible four-character texts, so two calls can match only by rare
        // chance.
        assertNotEquals(first.codeText, second.codeText)
        byte[] bytes = first.byteArrayOutputStream.toByteArray()
        // 0xFF 0xD8 is the JPEG start-of-image marker; masking with 0xFF turns the signed bytes
        // into 0 to 255 values.
        assertEquals([0xFF, 0xD8], [bytes[0] & 0xFF, bytes[1] & 0xFF])
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes))
        assertEquals('jpeg', first.imageType)
        assertTrue(image.width > 0 && image.height > 0)
    }
}
