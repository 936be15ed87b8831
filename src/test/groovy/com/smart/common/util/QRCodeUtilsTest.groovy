/*
 * Round-trips data through QRCodeUtils and checks that the text survives. Each image is written
 * into a byte stream, read back as a BufferedImage and decoded with zxing. The same data is
 * encoded plain, with a logo given as a File and with a logo given as a URL. The centre pixel then
 * shows whether a logo was drawn there. A barcode must decode too, and writing to an unknown image
 * format must throw.
 */
package com.smart.common.util

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import javax.imageio.ImageIO
import java.awt.Color
import java.awt.image.BufferedImage

import static org.junit.jupiter.api.Assertions.*

class QRCodeUtilsTest {
    @TempDir
    File dir

    // Runs the closure with a fresh byte stream, so the QRCodeUtils call writes its image there,
    // then parses those bytes with ImageIO.
    static BufferedImage png(Closure write) {
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        write(out)
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()))
    }

    /** Decodes with zxing's reader, after giving the code the white border that readers look for. */
    static String decode(BufferedImage image) {
        // The 40 extra pixels give a 20-pixel white margin on each side, e.g. a 200-wide code
        // becomes 240 wide and is drawn at (20, 20).
        BufferedImage framed = new BufferedImage(image.width + 40, image.height + 40, BufferedImage.TYPE_INT_RGB)
        framed.createGraphics().with { color = Color.WHITE; fillRect(0, 0, framed.width, framed.height); drawImage(image, 20, 20, null) }
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(framed)))).text
    }

    @Test
    void codesDecodeBackAndLogosCoverTheCentre() {
        File logo = new File(dir, 'logo.png')
        // A solid red logo, so red at the centre can only come from the logo.
        BufferedImage red = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB)
        red.createGraphics().with { color = Color.RED; fillRect(0, 0, 24, 24) }
        ImageIO.write(red, 'png', logo)
        // The query characters and Chinese text check that non-ASCII content survives encoding.
        String data = 'https://example.com/order?id=42&名=张三'

        BufferedImage plain = png { QRCodeUtils.qrCode(data, 200, it) }
        BufferedImage withFile = png { QRCodeUtils.qrCode(data, 200, it, logo, 24) }
        BufferedImage withUrl = png { QRCodeUtils.qrCode(data, 200, it, logo.toURI().toURL(), 24, 24) }
        // Even with a 24-pixel logo over the centre, all three images must still decode to the
        // data.
        [plain, withFile, withUrl].each { assertEquals(data, decode(it)) }
        int cx = plain.width / 2, cy = plain.height / 2
        // Without a logo the centre pixel must not be red.
        assertNotEquals(Color.RED.RGB, plain.getRGB(cx, cy))
        assertEquals([Color.RED.RGB, Color.RED.RGB], [withFile.getRGB(cx, cy), withUrl.getRGB(cx, cy)])

        assertEquals('ORDER-2026-0001', decode(png { QRCodeUtils.barCode('ORDER-2026-0001', 300, 60, it) }))

        // A format name with no ImageIO writer must end in an IOException.
        assertThrows(IOException) { QRCodeUtils.writeToFile(new BitMatrix(10), 'no-such-format', new File(dir, 'x')) }
    }
}
