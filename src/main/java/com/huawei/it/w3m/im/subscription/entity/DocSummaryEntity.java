package com.huawei.it.w3m.im.subscription.entity;

/**
 * Summary of one news document: its comment and like counts, and whether the current user has
 * liked it. Filled by W3PubsubNewsDeatailsSummaryTask.
 */
public class DocSummaryEntity {

    private int commentCount;

    private int likeCount;

    private boolean isPraised;

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isPraised() {
        return isPraised;
    }

    public void setPraised(boolean praised) {
        isPraised = praised;
    }
}
