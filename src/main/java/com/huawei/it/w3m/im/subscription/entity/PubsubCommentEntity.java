/*
 * A plain data holder for one comment, with public mutable fields and no methods: the commenter's
 * avatar URL, name and employee number, the text, the news id, the like count, the deletion status
 * and a timestamp.
 */
package com.huawei.it.w3m.im.subscription.entity;

public class PubsubCommentEntity {
    /**
     * 头像URL
     */
    public String url;
    /**
     * 用户名称
     */
    public String userName;
    /**
     * 用户从属工号
     */
    public String employeeNumber;
    /**
     * 新闻来源
     */
    public String from;
    /**
     * 新闻点赞数
     */
    public String goodCount;
    /**
     * 文档删除标识
     */
    public String status;
    /**
     * 评论文本内容
     */
    public String content;
    /**
     * 新闻ID
     */
    public String docId;
    public String id;
    /**
     * 时间
     */
    public long date;

}
