/*
 * Holds one recent-chat-message fetcher behind a process-wide singleton and starts it with a
 * last-message time.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Context;

/**
 * 手动触发请求最近消息的工具
 */
public class RequestLatelyMsgUtils {

    private static volatile RequestLatelyMsgUtils mUtils;
    /**
     * 全局上下文
     */
    private Context mContext;
    
    /**
     * 获取最近消息任务类
     */
    private HandlerLatelyChatMsgs mHandlerLatelyChatMsgs;
    
    private RequestLatelyMsgUtils(Context context){
        this.mContext = context;
    }

    /**
     * Double-checked creation on the volatile field; only the first caller's context is kept and
     * later contexts are ignored.
     */
    public static RequestLatelyMsgUtils getInstance(Context context) {
        if (mUtils == null) {
            synchronized (RequestLatelyMsgUtils.class) {
                if (mUtils == null) {
                    mUtils = new RequestLatelyMsgUtils(context);
                }
            }
        }
        return mUtils;
    }

    
    /**
     * 开始获取最近消息
     * @param lastMsgSendTime 最近获取消息的时间
     */
    public void startRequestLatelyMsgHistory(String lastMsgSendTime) {
        // One HandlerLatelyChatMsgs is created on first use and reused by every later call.
        if (mHandlerLatelyChatMsgs == null) {
            mHandlerLatelyChatMsgs = new HandlerLatelyChatMsgs();
        }

        mHandlerLatelyChatMsgs.execute(lastMsgSendTime);
    }

}
