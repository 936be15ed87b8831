/*
 * Produces a captcha. Text from AlphaNumericCheckCodeTextProvider is rendered to an image by
 * ColorCheckCode, encoded as JPEG into an in-memory buffer, and returned together with that text
 * in a CheckCode.
 */
package com.smart.common.util

import com.smart.common.checkcode.AlphaNumericCheckCodeTextProvider
import com.smart.common.checkcode.CheckCodeGenerator
import com.smart.common.checkcode.ColorCheckCode

import javax.imageio.ImageIO
import javax.imageio.stream.ImageOutputStream

/**
 * 验证码生成类
 */
class SaasCheckCodeUtils {

    /**
     * 创建字母数字验证码图片
     * @return
     */
    public static CheckCode getDefaultCode() {
        CheckCodeGenerator cc = new ColorCheckCode()
        ByteArrayOutputStream output = new ByteArrayOutputStream()
        ImageOutputStream imageOut = ImageIO.createImageOutputStream(output)
        def textProvider = new AlphaNumericCheckCodeTextProvider()
        String strText = textProvider.text
        ImageIO.write(cc.generateCheckCode(strText), "jpeg", imageOut)
        // Closing the image stream flushes the buffered JPEG bytes into output, so it must happen
        // before the buffer is handed out.
        imageOut.close()
        CheckCode checkCode = new CheckCode()
        checkCode.codeText = strText
        checkCode.byteArrayOutputStream = output
        checkCode
    }

}
