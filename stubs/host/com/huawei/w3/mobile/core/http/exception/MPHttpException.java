/*
 * Stand-in for the host framework: a failed HTTP call. The error code is the HTTP status for an
 * answer outside 2xx, NETWORK_ERROR when no answer came, PARSE_ERROR when the request could not
 * read the answer.
 */
package com.huawei.w3.mobile.core.http.exception;

import com.huawei.w3.mobile.core.exception.MPBaseException;

public class MPHttpException extends MPBaseException {

    private static final long serialVersionUID = 1L;

    public static final int NETWORK_ERROR = -1;

    public static final int PARSE_ERROR = -2;

    private final int error_code;

    public MPHttpException(int errorCode, String message) {
        super(message);
        this.error_code = errorCode;
    }

    public MPHttpException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.error_code = errorCode;
    }

    public int getError_code() {
        return error_code;
    }
}
