/*
 * Plain holder for one share request. Public fields carry category, email details, type, content,
 * an additional option and statistics data, and public string constants are provided alongside
 * them. No logic beyond `toString`.
 */
package com.huawei.it.w3m.im.commom.entity;

/**
 * ClassName:ShareEntity 
 * Description:分享
 */
public class ShareEntity
{	
	public static final String SHARE_CATEGOTY = "category";
	public static final String EMAIL_MSG_TYPE = "emailMsgType";
	public static final String MSG_CONTENT = "msgContent";
	public static final String MSG_TYPE = "msgType";
	public static final String EMAIL_FROM = "emailFrom";
	public static final String ADDITION = "option";
	public static final String STATICES_DATA = "staticesData";
	
	public static final String EMAIL_MSG_DATA = "emailMsgData";
	
	public int category ;
	public String emailMsgType;
	public String emailMsgData;
	public String emailFrom;
	public String type;
	public String content;
	public String additional;
	public String staticesData;
	
	public ShareEntity(){
		
	}
	
	
	@Override
	public String toString()
	{
		// String fields are quoted, so a null field prints as 'null' and `category` prints
		// unquoted.
		return "ShareEntity{category=" + category + ", emailMsgType='" + emailMsgType + "', emailMsgData='" + emailMsgData + "', emailFrom='"
				+ emailFrom + "', type='" + type + "', content='" + content + "', additional='" + additional + "', staticesData='" + staticesData
				+ "'}";
	}
}
