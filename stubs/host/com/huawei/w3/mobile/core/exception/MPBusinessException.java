/*
 * Stand-in for the host framework: thrown by a request that cannot turn a response into its entity.
 */
package com.huawei.w3.mobile.core.exception;

public class MPBusinessException extends MPBaseException {

    private static final long serialVersionUID = 1L;

    public MPBusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
