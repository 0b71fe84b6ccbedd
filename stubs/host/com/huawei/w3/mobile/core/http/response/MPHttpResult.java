/*
 * Stand-in for the host framework: the outcome of one HTTP call: the body text (null when there was
 * none), the entity the request made of it, and the error (null on success).
 */
package com.huawei.w3.mobile.core.http.response;

import com.huawei.w3.mobile.core.http.exception.MPHttpException;

public class MPHttpResult<T> {

    private String result;

    private T entity;

    private MPHttpException error;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public MPHttpException getError() {
        return error;
    }

    public void setError(MPHttpException error) {
        this.error = error;
    }

    /** The body text, as callers that turn a result into a string expect. */
    @Override
    public String toString() {
        return result;
    }
}
