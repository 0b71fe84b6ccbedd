package com.huawei.it.w3m.im.xmpp.core.exception;

/**
 * Failure of an XMPP action. The friendly error code names what failed (it is only logged by the callers);
 * the message and cause carry the details.
 */
public class XmppException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String friendlyErrorCode;

    public XmppException(String friendlyErrorCode, String message) {
        super(message);
        this.friendlyErrorCode = friendlyErrorCode;
    }

    public XmppException(String friendlyErrorCode, Throwable cause) {
        super(cause == null ? friendlyErrorCode : cause.toString(), cause);
        this.friendlyErrorCode = friendlyErrorCode;
    }

    public String getFriendlyErrorCode() {
        return friendlyErrorCode + ": " + getMessage();
    }
}
