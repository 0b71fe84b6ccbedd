/*
 * Holds a service-number command as a mutable bean with no logic of its own: each getter returns
 * what its setter last stored, with no checks or conversion. String fields stay null until set,
 * and isManual stays false.
 */
package com.huawei.it.w3m.im.xmpp.entity;

/**
 * A command to a service number (request) or its answer (reply: code, nodeId, content, error).
 */
public class XmppCommand {

    private String code;

    private String nodeId;

    private String contentType;

    private String text;

    private String content;

    private String codeParam;

    private String appInfo;

    /**
     * This is a primitive, so an unset command reads as false rather than null. Its accessors are
     * named getIsManual and setIsManual, the same names PubsubMessage uses.
     */
    private boolean isManual;

    /**
     * Like every String field here, this is null until set. Nothing in this class ties it to code
     * or content, so a reply may carry both an error and content.
     */
    private String error;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCodeParam() {
        return codeParam;
    }

    public void setCodeParam(String codeParam) {
        this.codeParam = codeParam;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public boolean getIsManual() {
        return isManual;
    }

    public void setIsManual(boolean isManual) {
        this.isManual = isManual;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
