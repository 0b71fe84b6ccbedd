/*
 * Emails a public-account entity. doShare parses emailMsgData from the ShareEntity as a
 * PubsubEntity. It then builds request parameters with PubsubShareEmailRequest.buildParams, using
 * receive type 1 for single chats and 2 for group chats. The request is sent asynchronously and
 * its result is shown as a toast. validate only requires emailMsgData, and needShowDialog returns
 * false.
 */
package com.huawei.it.w3m.im.commom.share;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.commom.entity.ShareEntity;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.task.PubSubRequestUtil;
import com.huawei.it.w3m.im.subscription.task.PubsubShareEmailRequest;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.osgi.HostAppUtils;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.List;

/**
 * 公众号实体邮件分享实现类
 * 
 */
public class PubsubEntityEmailShare extends BasicShareProcesser
{
    @Override
    protected void doShare(ShareEntity data, List<String> accounts, String chatType, String additionWord)
    {
        // If parsing yields null, or the chat type is neither SINGLE nor MULTI, nothing is sent
        // and no toast appears.
        PubsubEntity entity =
                (PubsubEntity) JsonUtils.parseJson2Object(data.emailMsgData, PubsubEntity.class);
        if (entity != null)
        {
            if (ChatEntity.ChatType.SINGLE.equals(chatType))
            {
                // The whole account list is passed for both chat types; unlike EmailShare, the
                // group case does not reduce it to the first ID.
                sendPubsubEntityEmail(PubsubShareEmailRequest.buildParams(entity, accounts, 1));
            }
            else if (ChatEntity.ChatType.MULTI.equals(chatType))
            {
                sendPubsubEntityEmail(PubsubShareEmailRequest.buildParams(entity, accounts, 2));
            }
        }
    }
    
    /**
     * 发送邮件
     * 
     * @param json
     */
    private void sendPubsubEntityEmail(String json)
    {
        HostAppUtils.getHostApplicationContext(W3mApp.getInstance());
        MPHttpManager.asyncRequest(new PubsubShareEmailRequest(json), new Callback()
        {
            
            public void onResponse(MPHttpResult result)
            {
                // A null string from PubSubRequestUtil.getHttpResult counts as failure; otherwise
                // the outcome is the Boolean entity carried by the result.
                String json = PubSubRequestUtil.getHttpResult(result);
                Boolean state;
                if (json == null)
                {
                    state = false;
                }
                else
                {
                    state = (Boolean)result.getEntity();
                }
                if (state)
                {
                    
                    Utils.toast(R.string.pubsub_email_share_success);
                }
                else
                {
                    Utils.toast(R.string.pubsub_email_share_fail);
                }
            }
            
            public void onFailure(Request<?> request, MPHttpException error)
            {
                Utils.toast(R.string.pubsub_email_share_fail);
            }
        });
        
        // 正在分享
        Utils.toast(R.string.pubsub_comment_sending);
    }

    
    @Override
    public boolean needShowDialog()
    {
        return false;
    }
    
    @Override
    public boolean validate(ShareEntity data)
    {
        boolean result = true;
        // Only emailMsgData is checked, because doShare never reads emailMsgType.
        if (data == null || TextUtils.isEmpty(data.emailMsgData))
        {
            LogUtils.w(TAG, "公众号实体类为空");
            result = false;
        }
        
        return result;
    }
    
}
