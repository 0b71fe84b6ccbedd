/*
 * Stand-in for the host framework: the common base of the framework's checked exceptions.
 */
package com.huawei.w3.mobile.core.exception;

public class MPBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public MPBaseException(String message) {
        super(message);
    }

    public MPBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
