/*
 * Holds a check code's text, image bytes and image type, jpeg by default.
 */
package com.smart.common.util

class CheckCode {
	// 图片类型
	String imageType = "jpeg"
	// 图片字节流
	ByteArrayOutputStream byteArrayOutputStream
	// 验证码
	String codeText
}
