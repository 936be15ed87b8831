/*
 * Result of an operation: whether it succeeded, a message, and its data as a map.
 */
package com.smart.common

class ResultJSON {
    boolean success
    String msg
    Map jsonMap
}
