/*
 * Holds the string tags that mark which kind of contact list a person belongs to. The fields are
 * static but not final, so they are not compile-time constants and cannot serve as switch case
 * labels.
 */
package com.huawei.it.w3m.im.contact.entity;

/**
 * 说明：人员类型，用来区分通讯录
 * 
 */
public class ContactType
{
    /**
     * 我的通讯录联系人
     */
    public static String CONTACT = "CONTACT";
    
    /**
     * 管理团队
     */
    public static String MANAGER_TEAM = "MANAGER_TEAM";
    
    /**
     * 查询中的通讯录联系人
     */
    public static String DEPARTMENT = "DEPARTMENT";

    /**
     * 其它（群聊列表、聊天）
     */
    public static String OTHER = "OTHER";
    
    /**
     * 新朋友通讯录
     */
    public static String NEW_FRIEND = "NEW_FRIEND";

    /**
     * outlook邮件
     */
    public static String OUTLOOK = "OUTLOOK";
    
    public static String PUBSUB = "PUBSUB";
    
    public static String GROUP = "GROUP";
    
    public static String HOTLINE = "HOTLINE";
    
}
