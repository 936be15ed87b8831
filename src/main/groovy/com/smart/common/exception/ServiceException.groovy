/*
 * An error raised by a service, with an error code and a message.
 */
package com.smart.common.exception

class ServiceException extends RuntimeException {
    String code
    String msg

    ServiceException(String code, String msg) {
        super(msg)
        this.code = code
        this.msg = msg
    }
}
