/*
 * Gives random check code text of letters and digits, leaving out those easily taken for one
 * another (0/O, 1/I/l).
 */
package com.smart.common.checkcode

import java.security.SecureRandom

class AlphaNumericCheckCodeTextProvider {
    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz"
    private static final int LENGTH = 4
    private final Random random = new SecureRandom()

    String getText() {
        StringBuilder sb = new StringBuilder()
        LENGTH.times { sb.append(CHARS.charAt(random.nextInt(CHARS.length()))) }
        return sb.toString()
    }
}
