/*
 * Request to the comment-posting address that PubSubUtil builds from the context and md5DocId.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.content.Context;

import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;

/**
 * Description: 发表评论
 *
 */
public class PubsubAddCommentTask extends Request<Boolean>{

    public PubsubAddCommentTask(Object seq, String md5DocId, Context context) {
        super(0, getRequestUrl(context, md5DocId), seq);
        setRequestContentTypeJson();
    }


    @Override
    public Boolean parseRequestResult(MPHttpResult httpResult)
            throws MPBusinessException {
        return null;
    }

    /**
     * Static so the constructor can call it within its super argument list.
     */
    public static String getRequestUrl(Context context, String md5DocId) {
        return PubSubUtil.getAddPubsubCommentUrl(context, md5DocId);
    }
}
