package com.huawei.it.w3m.im.chat.entity;

import java.io.Serializable;

/**
 * <p>&nbsp;&nbsp;Infodic的model类</p>
 *
 */
public class TodoApplyStatusListModel implements Serializable{

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable; changing it makes Java
	 * deserialization of them fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 8448783001577529466L;
	private String appName;
	private String createTime;
	private String appID;
	private String draftId;
	private String approver;
	/**
	 * The status code is kept as raw text; no parsing or range check is done here, so any string,
	 * including null, is accepted.
	 */
	private String statusCode;
	/**
	 * isMobile is a String rather than a boolean, so its value is passed through exactly as
	 * received.
	 */
	private String isMobile;
	private String applyUid;
	private String statusDesc;
	private String forwardAndroidUrl;
	private String forwardIosUrl;

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getApprover() {
		return approver;
	}
	public void setApprover(String approver) {
		this.approver = approver;
	}
	public String getAppID() {
		return appID;
	}
	public void setAppID(String appID) {
		this.appID = appID;
	}
	
	public String getDraftId() {
		return draftId;
	}
	public void setDraftId(String draftId) {
		this.draftId = draftId;
	}
	public String getApplyUid() {
		return applyUid;
	}
	public void setApplyUid(String applyUid) {
		this.applyUid = applyUid;
	}
	public String getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	public String getIsMobile() {
		return isMobile;
	}
	public void setIsMobile(String isMobile) {
		this.isMobile = isMobile;
	}
	/**
	 * The text includes only the first eight fields; statusDesc and both forward URLs are left
	 * out, so they will not appear in logs built from toString.
	 */
	@Override
	public String toString() {
		return "TodoApplyStatusListModel [appName=" + appName + ", createTime="
				+ createTime + ", appID=" + appID + ", draftId=" + draftId
				+ ", approver=" + approver + ", statusCode=" + statusCode
				+ ", isMobile=" + isMobile + ", applyUid=" + applyUid + "]";
	}
	public String getStatusDesc() {
		return statusDesc;
	}
	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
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
	
}
