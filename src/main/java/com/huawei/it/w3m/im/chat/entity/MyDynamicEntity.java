/*
 * Maps one row of table t_mydynamic to fields through @Column. The fields cover user names in two
 * languages, account, employee id, app names, app id and app info. The rest are packet id, comment
 * text and type, time, resource URL, title, sender and picture URL. MyDynamicDbHelper keys time
 * updates and single lookups on packet_id. It also finds a row by resource_url_android plus
 * comment, and orders listings by time.
 */
package com.huawei.it.w3m.im.chat.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;

public class MyDynamicEntity extends BaseEntity {
    public static final String TABLENAME = "t_mydynamic";
    public static final String COLUMN_USER_NAME_EN = "user_name_en";
    public static final String COLUMN_USER_NAME_CN = "user_name_cn";
    public static final String COLUMN_PACKET_ID = "packet_id";
    public static final String COLUMN_USER_ACCOUNT = "user_account";
    /**
     * Some column names are camelCase and others snake_case, so SQL should use these constants
     * rather than retyped names.
     */
    public static final String COLUMN_EMPLOYEE_ID = "userEmployeeId";
    public static final String COLUMN_APP_NAME_EN = "appNameEn";
    public static final String COLUMN_APP_NAME_CN = "appNameCn";
    public static final String COLUMN_COMMENT = "comment";
    /**
     * Although it lacks the COLUMN_ prefix, this is the column that the commentType field maps to.
     */
    public static final String COMMENT_TYPE = "comment_type";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_RESOURCE_URL = "resource_url_android";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_APPID = "appId";
    public static final String COLUMN_PICTURE_URL = "picture_url";
    public static final String COLUMN_APPINFO = "appinfo";

    /**
     * Plain text is "1" and including a picture is "0", so compare against these constants rather
     * than assuming what each digit means.
     */
    public static final String PLAIN_TEXT = "1";
    public static final String INCLUDE_PICTURE = "0";

    @Column(column = COLUMN_USER_NAME_EN)
    public String userNameEn;
    @Column(column = COLUMN_USER_NAME_CN)
    public String userNameCn;
    @Column(column = COLUMN_PACKET_ID)
    public String packetId;
    @Column(column = COLUMN_USER_ACCOUNT)
    public String userW3Account;
    @Column(column = COLUMN_EMPLOYEE_ID)
    public String userEmployeeId;
    @Column(column = COLUMN_APP_NAME_EN)
    public String appNameEn;
    @Column(column = COLUMN_APP_NAME_CN)
    public String appNameCn;
    @Column(column = COLUMN_COMMENT)
    public String comment;
    @Column(column = COMMENT_TYPE)
    public String commentType;
    /**
     * Kept as a String, and it is also the value that queryAll sorts by in descending order.
     */
    @Column(column = COLUMN_TIME)
    public String time;
    @Column(column = COLUMN_RESOURCE_URL)
    public String resourceUrlAndroid;
    @Column(column = COLUMN_TITLE)
    public String title;
    @Column(column = COLUMN_SENDER)
    public String sender;
    @Column(column = COLUMN_APPID)
    public String appId;
    @Column(column = COLUMN_PICTURE_URL)
    public String pictureUrl;
    @Column(column = COLUMN_APPINFO)
    public String appInfo;
}
