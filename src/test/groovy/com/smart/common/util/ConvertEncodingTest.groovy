/*
 * Writes small files with known bytes into a temporary directory and checks the encoding name
 * ConvertEncoding gives them and which files convertFile2UTF8 rewrites.
 */
package com.smart.common.util

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class ConvertEncodingTest {
    @TempDir
    File dir

    File file(String name, byte[] bytes) {
        File f = new File(dir, name)
        f.bytes = bytes
        return f
    }

    @Test
    void gbkIsRewrittenAsUtf8AndBomUtf8IsLeft() {
        File gbk = file('gbk.txt', '中文内容\nline 2'.getBytes('GBK'))
        assertEquals('GBK', ConvertEncoding.codeString(gbk.path))
        ConvertEncoding.convertFile2UTF8(gbk.path)
        String nl = System.lineSeparator()
        // The rewritten file ends every line, the last included, with the platform's line
        // separator.
        assertArrayEquals(('中文内容' + nl + 'line 2' + nl).getBytes('UTF-8'), gbk.bytes)

        byte[] bomUtf8 = '\uFEFF中文'.getBytes('UTF-8')
        File utf8 = file('utf8.txt', bomUtf8)
        assertEquals('UTF-8', ConvertEncoding.codeString(utf8.path))
        ConvertEncoding.convertFile2UTF8(utf8.path)
        // A UTF-8 file with a byte order mark is left byte for byte.
        assertArrayEquals(bomUtf8, utf8.bytes)

        File plainUtf8 = file('plain.txt', '中文内容'.getBytes('UTF-8'))
        ConvertEncoding.convertFile2UTF8(plainUtf8.path)
        // UTF-8 without a mark must still read back unchanged after conversion.
        assertEquals('中文内容', plainUtf8.getText('UTF-8'))
    }

    @Test
    void utf16FormsAreNamed() {
        // FF FE is named 'Unicode' and FE FF 'UTF-16BE'.
        assertEquals('Unicode', ConvertEncoding.codeString(file('le.txt', [0xFF, 0xFE, 0x2D, 0x4E] as byte[]).path))
        assertEquals('UTF-16BE', ConvertEncoding.codeString(file('be.txt', [0xFE, 0xFF, 0x4E, 0x2D] as byte[]).path))
    }
}
