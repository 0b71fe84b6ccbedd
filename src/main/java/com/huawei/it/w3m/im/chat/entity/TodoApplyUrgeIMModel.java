/*
 * Serializable record of an urge message about a pending approval task, bundling the flow, node,
 * handler and applicant names with forward URLs for Android and iOS and a nested status record.
 * toJson serializes the whole object through JsonUtils. The identifier returned by getId is
 * derived from three other fields instead of the stored id.
 */
package com.huawei.it.w3m.im.chat.entity;

import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;

import java.io.Serializable;

public class TodoApplyUrgeIMModel implements Serializable {
    /**
     * The fixed serialVersionUID of 1 lets earlier serialized forms keep deserializing; changing
     * it breaks that compatibility.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String appID;
    private String contentType;
    private String eflowName;
    private String taskuuid;
    private String handler;
    private String nodeName;
    private String applicant;
    private String msgFrom;
    private String forwardAndroidUrl;
    private String forwardIosUrl;
    
    /**
     * Nested status record for the same application; it is serialized together with this object
     * because its type is also Serializable.
     */
    private TodoApplyStatusListModel infoDic;

    public String getEflowName() {
        return eflowName;
    }

    public void setEflowName(String eflowName) {
        this.eflowName = eflowName;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Builds the id by joining taskuuid, handler and nodeName, so for "T1", "h" and "n" it returns
     * "T1hn"; a null part becomes the text "null", giving "nullhn" when taskuuid is null. The
     * value passed to setId is not used here.
     */
    public String getId() {
        return taskuuid+handler+nodeName;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Prints the stored id field, not the derived getId value, so the two can differ in log
     * output.
     */
    @Override
    public String toString() {
        return "TodoApplyUrgeIMModel{" +
                "id='" + id + '\'' +
                ", appID='" + appID + '\'' +
                ", contentType='" + contentType + '\'' +
                ", eflowName='" + eflowName + '\'' +
                ", taskuuid='" + taskuuid + '\'' +
                ", handler='" + handler + '\'' +
                ", nodeName='" + nodeName + '\'' +
                ", applicant='" + applicant + '\'' +
                ", msgFrom='" + msgFrom + '\'' +
                ", forwardAndroidUrl='" + forwardAndroidUrl + '\'' +
                ", forwardIosUrl='" + forwardIosUrl + '\'' +
                ", infoDic=" + infoDic +
                '}';
    }

    public String getForwardAndroidUrl() {
        return forwardAndroidUrl;
    }

    public void setForwardAndroidUrl(String forwardAndroidUrl) {
        this.forwardAndroidUrl = forwardAndroidUrl;
    }

    public String getForwardIosUrl() {
        return forwardIosUrl;
    }

    public void setForwardIosUrl(String forwardIosUrl) {
        this.forwardIosUrl = forwardIosUrl;
    }
    public TodoApplyStatusListModel getInfoDic() {
        return infoDic;
    }

    public void setInfoDic(TodoApplyStatusListModel infoDic) {
        this.infoDic = infoDic;
    }

    public String getTaskuuid() {
        return taskuuid;
    }

    public void setTaskuuid(String taskuuid) {
        this.taskuuid = taskuuid;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }
    /**
     * Delegates conversion of this object to JsonUtils.parseObject2Json and returns the resulting
     * string.
     */
    public String toJson(){
        return JsonUtils.parseObject2Json(this);
    }
}
