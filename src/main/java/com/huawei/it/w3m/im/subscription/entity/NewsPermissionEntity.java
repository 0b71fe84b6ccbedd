/*
 * A Serializable bean holding two booleans, isComment and isCanLook, and a message string. Each
 * value is read and written only through its own plain getter and setter.
 */
package com.huawei.it.w3m.im.subscription.entity;

import java.io.Serializable;

public class NewsPermissionEntity implements Serializable {
    /**
     * A fixed serialVersionUID of 1 lets Java serialization match stored instances to this class
     * while its fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    
    private boolean isComment;
    private boolean isCanLook;
    private String message;

    public boolean isComment() {
        return isComment;
    }

    public void setComment(boolean comment) {
        isComment = comment;
    }

    public boolean isCanLook() {
        return isCanLook;
    }

    public void setCanLook(boolean canLook) {
        isCanLook = canLook;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
