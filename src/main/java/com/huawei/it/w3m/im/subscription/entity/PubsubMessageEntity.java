/*
 * A Serializable message record for public-account chats. It carries ids, sender, text, send and
 * load states, several timestamps, media and file fields, and a list of inner News entries.
 * getCreateTimeByJson reads a timestamp back out of the raw serverData JSON instead of using the
 * string time fields.
 */
package com.huawei.it.w3m.im.subscription.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PubsubMessageEntity implements Serializable {
    public PubsubMessageEntity() {
    }

    public static final long serialVersionUID = 1L;
    /**
     * 消息id
     */
    public String msgId;
    /**
     * 消息发送者
     */
    public String msgSender;
    /**
     * 消息内容
     */
    public String text;

    /**
     * 发送状态
     */
    public String sendState;
    /**
     * 加载状态
     */
    public String loadState;

    /**
     * 消息时间
     */
    public String time;
    public String hxBizCode;
    public String templateType;
    public String layoutType;
    public String serverData;
    /** 新闻内容*/
    public List<News> newsList;
    /**
     * 消息类型
     */
    public String msgType;
    /**
     * 创建时间
     */
    public String createTime;
    /**
     * 源消息时间
     */
    public String sourceTime;

    public String contentType;
    public String headUrl;
    public String suffixName;
    public String length;
    public String docId;
    public String picUrl;
    public String fileName;
    public String mediaUrl;
    public String url;
    public boolean isHistory;

    public int articleCount;

    /**
     * 从serverData中读取CreateTime，没有则读取time，失败返回0
     */
    public Long getCreateTimeByJson() {
        // The result stays 0 when serverData is null or empty, is not valid JSON, or lacks a
        // usable long under the chosen key. For example, {"CreateTime":1700} gives 1700,
        // {"time":5} gives 5, and {} gives 0, because getLong throws a JSONException that is
        // swallowed.
        Long res = 0L;
        if (!TextUtils.isEmpty(serverData)) {
            try {
                JSONObject obj = new JSONObject(serverData);
                // CreateTime wins when both keys are present; "time" is only read when CreateTime
                // is absent.
                if (obj.has("CreateTime")) {
                    res = obj.getLong("CreateTime");
                } else {
                    res = obj.getLong("time");
                }
            } catch (JSONException e) {
            }
        }

        return res;
    }

    /**
     * News is a non-static inner class, so each instance holds a reference to its enclosing
     * PubsubMessageEntity. Serializing a News therefore also writes that outer object.
     */
    public class News implements Serializable {
        public static final long serialVersionUID = 1L;

        public String newsTitle;
        public String newsPicUrl;
        public String description;
        /**
         * Every new News starts with isComment set to the string "1".
         */
        public String isComment = "1";
        public String newsId;
        public String href;

    }
}
