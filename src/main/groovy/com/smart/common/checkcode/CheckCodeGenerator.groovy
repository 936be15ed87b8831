/*
 * Draws a check code's text as an image.
 */
package com.smart.common.checkcode

import java.awt.image.BufferedImage

interface CheckCodeGenerator {
    BufferedImage generateCheckCode(String text)
}
