/*
 * Renders QR codes and CODE_128 barcodes as PNG images. Each public qrCode or barCode call builds
 * a ZXing BitMatrix with UTF-8 and zero margin, then crops it to the bounding box of its dark
 * modules with deleteWhite. It then paints the matrix pixel by pixel into a BufferedImage,
 * optionally draws a logo over the centre, and writes the result through ImageIO. The class holds
 * no state, and every method works only on its arguments.
 */
package com.smart.common.util

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.smart.common.Constants

import java.awt.Graphics2D
import java.awt.Image
import java.awt.image.BufferedImage

import javax.imageio.ImageIO

/**
 * 二维码、条形码工具类
 */
class QRCodeUtils {

    //二维码颜色
    private static final int BLACK = 0xFF000000
    //二维码颜色
    private static final int WHITE = 0xFFFFFFFF

    /**
     * 转换成图片
     * @param matrix  二维码矩阵相关
     * @return 返回图像
     */
    public static BufferedImage toBufferedImage(BitMatrix matrix) {
        int width = matrix.width
        int height = matrix.height
        // TYPE_INT_RGB has no alpha channel, so only the RGB bits of BLACK and WHITE matter. Each
        // set module becomes one black pixel and each clear one a white pixel, so the image is
        // exactly the matrix's size: a 180x180 matrix yields a 180x180 image.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE)
            }
        }
        return image
    }

    /**
     * 输出二维码图片，输出到文件
     * @param matrix
     * @param format
     * @param file
     * @throws IOException
     */
    public static void writeToFile(BitMatrix matrix, String format,
                                   File file) throws IOException {
        BufferedImage image = toBufferedImage(matrix)
        // ImageIO.write returns false rather than throwing when no writer exists for the format
        // name, so that case is turned into an IOException here.
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("Could not write an image of format "
                    + format + " to " + file)
        }
    }

    /**
     * 输出二维码图片，输出到响应流
     * @param matrix
     * @param format
     * @param stream
     * @throws IOException
     */
    public static void writeToStream(BitMatrix matrix, String format,
                                     OutputStream stream) throws IOException {
        BufferedImage image = toBufferedImage(matrix)
        // Delegates to the BufferedImage overload so both stream paths share the same failure
        // check.
        writeToStream(image, format, stream)
    }

    /**
     * 输出二维码图片，流形式
     * @param image
     * @param format
     * @param stream
     * @throws IOException
     */
    public static void writeToStream(BufferedImage image, String format,
                                     OutputStream stream) throws IOException {
        if (!ImageIO.write(image, format, stream)) {
            throw new IOException("Could not write an image of format " + format)
        }
    }

    /**
     * 生成二维码矩阵相关
     * @param data
     * @param size
     * @return
     */
    private static BitMatrix createQrBitMatrix(String data, int size) {
        return createBitMatrix(data, size, size, BarcodeFormat.QR_CODE)
    }

    /**
     * 生成条形码矩阵相关
     * @param data
     * @param width
     * @param height
     * @return
     */
    private static BitMatrix createBarBitMatrix(String data, int width, int height) {
        return createBitMatrix(data, width, height, BarcodeFormat.CODE_128)
    }

    /**
     * 生成矩阵相关
     * @param data
     * @param width
     * @param height
     * @param format
     * @return
     */
    private static BitMatrix createBitMatrix(String data, int width, int height, BarcodeFormat format) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter()
        Map hints = new HashMap()
        // Zero margin keeps ZXing from adding its own quiet zone, and deleteWhite then trims any
        // white border left when modules are scaled into the requested size, so the returned
        // matrix can be smaller than width by height.
        hints.put(EncodeHintType.CHARACTER_SET, Constants.CHARSET_UTF8)
        hints.put(EncodeHintType.MARGIN, 0)
        BitMatrix bitMatrix = multiFormatWriter.encode(data, format, width, height, hints)
        return deleteWhite(bitMatrix)
    }

    /**
     * 二维码方法
     * @param data 数据
     * @param size 大小
     * @param os 输出流
     */
    public static void qrCode(String data, int size, OutputStream os) {
        BitMatrix bitMatrix = createQrBitMatrix(data, size)
        writeToStream(bitMatrix, "png", os)
    }

    /**
     * 二维码方法
     * @param data 数据
     * @param size 大小
     * @param os 输出流
     * @param logo logo
     * @param logoSize logoSize
     */
    public static void qrCode(String data, int size, OutputStream os, File logo, int logoSize) {
        BitMatrix bitMatrix = createQrBitMatrix(data, size)
        BufferedImage qrImage = toBufferedImage(bitMatrix)
        Graphics2D gs = qrImage.createGraphics()
        Image logoImage = ImageIO.read(logo)
        // Centres on the cropped matrix, as deleteWhite can make it smaller than the requested
        // size, with integer division dropping any half pixel: a 180-wide matrix and logoSize 40
        // give xy = 70.
        int xy = (bitMatrix.width - logoSize) / 2
        gs.drawImage(logoImage, xy, xy, logoSize, logoSize, null)
        // The logo is drawn into qrImage's own pixels, so the graphics context and the logo image
        // can be released before the PNG is written.
        gs.dispose()
        logoImage.flush()
        writeToStream(qrImage, "png", os)
    }

    /**
     * 二维码方法
     * @param data 数据
     * @param size 大小
     * @param os 输出流
     * @param logo logo的URL
     * @param height logo高
     * @param width logo宽
     */
    public static void qrCode(String data, int size, OutputStream os, URL logo, int height, int width) {
        BitMatrix bitMatrix = createQrBitMatrix(data, size)
        BufferedImage qrImage = toBufferedImage(bitMatrix)
        Graphics2D gs = qrImage.createGraphics()
        Image logoImage = ImageIO.read(logo)
        // Centres on the cropped matrix rather than the requested size: a 180-wide matrix and a
        // 40-wide logo give x = 70.
        int x = (bitMatrix.width - width) / 2
        int y = (bitMatrix.height - height) / 2
        gs.drawImage(logoImage, x, y, width, height, null)
        gs.dispose()
        logoImage.flush()
        writeToStream(qrImage, "png", os)
    }

    /**
     * 条形码方法
     * @param data 数据
     * @param width  宽
     * @param height 高
     * @param os 输出流
     */
    public static void barCode(String data, int width, int height, OutputStream os) {
        BitMatrix bitMatrix = createBarBitMatrix(data, width, height)
        writeToStream(bitMatrix, "png", os)
    }

    /**
     * 去除掉边框等不需要的相关,返回去除后的BitMatrix
     */
    public static BitMatrix deleteWhite(BitMatrix matrix) {
        // enclosingRectangle gives the left, top, width and height of the set modules. The loop
        // copies that region to the origin of a new matrix of exactly that size.
        int[] rec = matrix.enclosingRectangle
        int resWidth = rec[2]
        int resHeight = rec[3]
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight)
        resMatrix.clear()
        for(int i=0;i<resWidth;i++){
            for(int j=0;j<resHeight;j++){
                if(matrix.get(i+rec[0], j+rec[1]))
                    resMatrix.set(i, j)
            }
        }
        return resMatrix
    }
}
