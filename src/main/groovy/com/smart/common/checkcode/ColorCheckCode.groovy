/*
 * Draws check code text in dark random colours, each character slightly turned, over light random
 * lines and dots. The image is RGB with no alpha, so it can be written as JPEG.
 */
package com.smart.common.checkcode

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.security.SecureRandom

/**
 * Each image is 40 pixels high and 24 pixels wide per character, and every call draws with the one
 * SecureRandom held here.
 */
class ColorCheckCode implements CheckCodeGenerator {
    private static final int HEIGHT = 40
    private static final int CHAR_WIDTH = 24
    private final Random random = new SecureRandom()

    @Override
    BufferedImage generateCheckCode(String text) {
        // The 16 extra pixels are an 8-pixel margin on each side: four characters give 24 * 4 + 16
        // = 112 by 40 pixels, and an empty text gives a 16-pixel strip with noise only.
        int width = CHAR_WIDTH * text.length() + 16
        BufferedImage image = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_INT_RGB)
        Graphics2D g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.fillRect(0, 0, width, HEIGHT)

        // 浅色干扰线和噪点
        g.stroke = new BasicStroke(1.5f)
        20.times {
            g.color = randomColor(160, 230)
            g.drawLine(random.nextInt(width), random.nextInt(HEIGHT), random.nextInt(width), random.nextInt(HEIGHT))
        }
        (width * HEIGHT / 20).times {
            // Dots go straight into the raster, width * HEIGHT / 20 of them, which is 224 for a
            // 112-pixel image.
            image.setRGB(random.nextInt(width), random.nextInt(HEIGHT), randomColor(150, 250).RGB)
        }

        // 深色文字，每个字符略微旋转
        g.font = new Font(Font.SANS_SERIF, Font.BOLD, 28)
        text.eachWithIndex { String ch, int i ->
            double angle = (random.nextInt(50) - 25) * Math.PI / 180
            int x = 8 + i * CHAR_WIDTH
            int y = HEIGHT - 9
            g.color = randomColor(20, 120)
            // The turn pivots on the character's cell centre (x + 12, y - 10) and is undone after
            // drawing, so angles of -25 to 24 degrees never add up from one character to the next.
            g.rotate(angle, x + CHAR_WIDTH / 2, y - 10)
            g.drawString(ch, x, y)
            g.rotate(-angle, x + CHAR_WIDTH / 2, y - 10)
        }
        g.dispose()
        return image
    }

    private Color randomColor(int min, int max) {
        // Each channel falls in min to max - 1, so max must be above min or nextInt throws; text
        // at 20-119 stays darker than lines at 160-229.
        return new Color(min + random.nextInt(max - min), min + random.nextInt(max - min), min + random.nextInt(max - min))
    }
}
