package com.huawei.it.w3m.im.commom.util;

/**
 * 公告分享.
 */
public class ShareHelper {

    /**
     * 公告分享类型.
     */
    public static final String Email_share_type_enterp_news = "2";
    /**
     * 公告分享类型.
     */
    public static final String Email_share_type_news = "pub_news";
    /**
     * 视频分享类型.
     */
    public static final String Email_share_type_video = "pub_video";
    /**
     * 音频分享类型.
     */
    public static final String Email_share_type_audio = "pub_audio";
    /**
     * 是否由服务器分享邮件
     */
    public static final boolean shareEmailByServer = true;
    /**
     * intent参数，公告标题
     */
    public static final String PUB_TITLE = "pub message title";
    /**
     * intent参数，公告url
     */
    public static final String PUB_URL = "pub message url";
    /**
     * intent参数，邮箱分享类型
     */
    public static final String EMAIL_TYPE = "email share type";
    /**
     * 邮箱数据.
     */
    public static final String EMAIL_SHARE_MSGDATA = "email share msg data";
    /**
     * 邮箱分享消息id.
     */
    public static final String EMAIL_SHARE_MSG_ID = "pub email message id";
    /**
     * 邮箱分享来源.
     */
    public static final String EMAIL_SHARE_FROM = "email share msg from";
    /**
     * 是否邮箱分享.
     */
    public static final String ISEMAIL_SHARE = "is share by email";
    /**
     * 是否热线分享.
     */
    public static final String ISHOTLINE_SHARE = "is share by hotline";
    /**
     * 已选择的联系人的id集合
     */
    public static final String RESULT_SELECT_CONTACT = "RESULT_SELECT_CONTACT";
    /**
     * 已选择的群组id集合
     */
    public static final String RESULT_SELECT_GROUP = "RESULT_SELECT_GROUP";
    /**
     * 请求搜索的请求码
     */
    public static final int REQUEST_CODE_SERACH = 800;
    /**
     * 请求选择群组的请求码
     */
    public static final int REQUEST_CODE_SELECT_GROUP = 801;

}
