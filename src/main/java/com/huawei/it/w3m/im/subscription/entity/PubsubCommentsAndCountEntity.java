/*
 * One page of comments: the comment list, a count, and a flag marking the last page.
 */
package com.huawei.it.w3m.im.subscription.entity;

import java.util.List;

public class PubsubCommentsAndCountEntity {
    public int count;
    public boolean isLastPage;
    /**
     * 公众号评论列表
     */
    public List<PubsubCommentEntity> pubsubComments;
}
