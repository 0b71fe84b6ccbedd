package com.huawei.it.w3m.im.subscription.entity;

/**
 * Result of a follow or unfollow request for a service number: success, or the server's error
 * code and description. Filled by W3PubSubscriptionTask.
 */
public class PublicNumSubscriptionEntity {

    private boolean isSuccess;

    private String errorDesc;

    private String errorCode;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
