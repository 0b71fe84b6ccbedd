/*
 * Lists the message content kinds. Most are paired FROM and TO constants, and the name overload
 * equals(String) matches a constant against a string without regard to case.
 */
package com.huawei.it.w3m.im.commom.util;

/**
 * 
 * 消息内容类型
 * <p/>
 */

public enum ContentType {

    /**
     * 单纯的业务消息指类似pushMsg的跳转业务界面
     */
    BUSINESS,
    /**
     * 普通的业务消息指可独立于消息过滤范围由每个类型的消息界面负责解析展示的消息 与instantshare区别在于前者界面只有接受者的才能看到，且解析由该类型界面负责。
     * 后者界面所有人都能看到，且解析扩展字段属性由本类统一管理
     */
    BUSINESS_COMMON,
    /**
     * 可接收内容包括语音\\图片\\视频\\消息扩展等，消息显示在公用空间\
     */
    instantshare,

    /**
     * 文字消息来自双方的内容
     */
    TEXT_FROM, TEXT_TO,
    /**
     * 语音消息来自双方的内容
     */
    AUDIO_FROM, AUDIO_TO,
    /**
     * 图片消息来自双方的内容
     */
    IMAGE_FROM, IMAGE_TO,
    /**
     * 名片消息来自双方的内容
     */
    VCARD_FROM, VCARD_TO,
    /**
     * 发布新闻消息来自双方的内容
     */
    PUB_NEWS_FROM, PUB_NEWS_TO,

    /**
     * 发布名片消息来自双方的内容
     */
    PUB_CARD_FROM, PUB_CARD_TO,

    /**
     * 单个新闻推送
     */
    NEWS_ONE,

    /**
     * 新闻推送
     */
    NEWS,
    /**
     * 文件消息来自双方的内容
     */
    PUBSUB_FILE_FROM, PUBSUB_FILE_TO,
    /**
     * 音频消息来自双方的消息
     */
    PUBSUB_AUDIO_FROM, PUBSUB_AUDIO_TO,
    /**
     * 视频消息来自双方的消息
     */
    PUBSUB_VIDEO_FROM, PUBSUB_VIDEO_TO,
    /**
     * 图片消息来自双方的消息
     */
    PUBSUB_IMAGE_FROM, PUBSUB_IMAGE_TO,
    /**
     * 富文本消息来自双方的内容
     */
    RICH_NEWS_FROM, RICH_NEWS_TO,

    /**
     * 消息类型为公告
     */
    NOTICE,

    /**
     * 照片消息来自双方的内容
     */
    PHOTO_FROM, PHOTO_TO,

    /**
     * 待办催办消息来自双方的内容
     */
    TODO_URGE_FROM, TODO_URGE_TO,

    /**
     * 热力地图消息来自双方的内容
     */
    HOTILE_FROM, HOTILE_TO;

    /**
     * 判断给定的名字跟这个枚举名字是否相同（忽略大小写）
     * 
     * @param pString
     *            待比较的名字
     * @return true表示比较相同，否则不相同
     */
    public boolean equals(String pString) {
        // The toUpperCase calls make "text_from" match TEXT_FROM and let the lowercase constant
        // instantshare match any casing. A null argument throws NullPointerException. Because this
        // overloads Object.equals rather than overriding it, only calls with a String-typed
        // argument reach it.
        return this.toString().toUpperCase().equals(pString.toUpperCase());
    }
}
