/*
 * Detects a file's encoding from its first two bytes (or, without a byte-order mark, from whether
 * it decodes as UTF-8) and, if that differs from the wanted charset,
 * rewrites the file in place in that charset. codeString names the encoding, validateFileCharset
 * compares the name and calls convert, and convert reads the whole file into memory before writing
 * it back to the same path.
 */
package com.smart.common.util

import com.smart.common.Constants

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets

/**
 * 文件编码格式工具类
 * 
 */
class ConvertEncoding {
	/**
	 * 辨别文件编码，将非utf8格式转为utf8
	 * @param fileName
	 * @throws Exception
	 */
	public static void convertFile2UTF8(String fileName) throws Exception {
		validateFileCharset(fileName, Constants.CHARSET_UTF8)
	}
	/**
	 * 验证编码，如果不是指定编码则转换编码
	 * @param fileName
	 * @param charset
	 * @throws Exception
	 */
	public static void validateFileCharset(String fileName, String charset) throws Exception {
		String filecode = codeString(fileName)
		__debug("文件：%s，编码格式：%s", fileName, filecode)
		// Names are compared exactly, and any mismatch rewrites the file at the same path it was
		// read from.
		if (!filecode.equals(charset)) {
			convert(fileName, filecode, fileName, charset)
		}
	}
	/**
	 * 转换文件编码格式从 oldFile文件到newFile文件
	 * @param oldFile
	 * @param oldCharset
	 * @param newFile
	 * @param newCharset
	 */
	private static void convert(String oldFile, String oldCharset, String newFile, String newCharset) {
		BufferedReader bin = null
		FileOutputStream fos = null
		StringBuffer content = new StringBuffer()
		try {
			bin = new BufferedReader(new InputStreamReader(new FileInputStream(oldFile), oldCharset))
			String line = null

			// readLine drops line terminators, so each line is re-ended with the platform
			// separator, which also adds one after the last line.
			while ((line = bin.readLine()) != null) {
				content.append(line)
				content.append(System.getProperty("line.separator"))
			}
			// The reader is closed before the output stream opens because opening that stream
			// truncates the file, which here is the file just read.
			bin.close()

			// 路径中没有反斜杠时不创建目录
			int separatorIndex = newFile.lastIndexOf("\\")
			if (separatorIndex >= 0) {
				File dir = new File(newFile.substring(0, separatorIndex))
				if (!dir.exists()) {
					dir.mkdirs()
				}
			}
			// 输出到新文件
			fos = new FileOutputStream(newFile)
			Writer out = new OutputStreamWriter(fos, newCharset)
			out.write(content.toString())
			out.close()
			fos.close()
		} catch (IOException e) {
			// Failures, an unknown charset or a missing file among them, are printed and rethrown
			// to the caller.
			e.printStackTrace()
			throw e
		} finally {
			bin?.close()
			fos?.close()
		}
	}

	/**
	 * 获取文件编码
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static String codeString(String fileName) throws Exception {
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(fileName))
		// The first two bytes are combined big-endian, so EF BB gives 0xefbb; with fewer than two
		// bytes, read returns -1, the sum is negative and the default case applies.
		int p = (bin.read() << 8) + bin.read()
		bin.close()
		String code = null

		switch (p) {
			case 0xefbb:
				code = Constants.CHARSET_UTF8
				break
			case 0xfffe:
				code = "Unicode"
				break
			case 0xfeff:
				code = "UTF-16BE"
				break
			// Any other start is UTF-8 when the whole file decodes as UTF-8 (text without a
			// byte-order mark), else GBK.
			default:
				try {
					StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(new File(fileName).bytes))
					code = Constants.CHARSET_UTF8
				} catch (CharacterCodingException e) {
					code = Constants.CHARSET_GBK
				}
		}
		return code
	}
	/**
	 * 输出调试信息
	 * @param msg
	 * @param args
	 */
	private static void __debug(String msg, Object... args) {
		LogUtil.logDebug("ConvertEncoding", msg, args)
	}
}
