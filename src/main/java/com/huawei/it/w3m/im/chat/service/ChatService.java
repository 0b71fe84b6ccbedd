/*
 * Background service that sends one chat message per start request. onStartCommand queues each
 * non-null intent on a thread pool. doSendMessage rebuilds the conversation and message from JSON
 * extras and sends them through the XMPP handler. It then optionally records the outcome in the
 * message database and notifies message observers so the UI shows the new send state.
 */
package com.huawei.it.w3m.im.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.handler.XmppImHandler;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.w3.mobile.core.task.thread.MPThreadPool;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.UUID;

import junit.framework.Assert;

/**
 * 此Service用来发送消息
 */
public class ChatService extends Service {

    private final String TAG = ChatService.class.getSimpleName();

    private MPThreadPool mThreadPool;

    public ChatService() {
        super();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // Created once on the first non-null intent and reused for later starts.
            if (mThreadPool == null) {
                mThreadPool = new MPThreadPool(3);
            }
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    doSendMessage(intent);
                }
            });
        }
        // Null intents are skipped; the return value is the Service default.
        return super.onStartCommand(intent, flags, startId);
    }

    private void doSendMessage(final Intent intent) {
        String chatJson = intent.getStringExtra("chatJson");
        String msgJson = intent.getStringExtra("msgJson");
        // Defaults to true, so callers that omit the extra get the database and observer update.
        boolean needUpdate = intent.getBooleanExtra("needUpdate", true);// 是否要发送完成后更新本地数据库
        // Both JSON extras are required; if either is missing or empty, the method only logs an
        // error.
        if (!TextUtils.isEmpty(chatJson) && !TextUtils.isEmpty(msgJson)) {
            ConversationEntity chat = ConversationEntity.fromJson(chatJson);
            Assert.assertNotNull(chat);
            MsgEntity msg = MsgEntity.fromJson(msgJson);
            msg.breakPoint = 0;// 初始化断点位置
            Assert.assertNotNull(msg);
            // A message without a packet id gets a random UUID, saved to the database before
            // sending so the stored row and the sent packet carry the same id.
            if (TextUtils.isEmpty(msg.packetId)) {
                msg.packetId = UUID.randomUUID().toString();
                MsgDbHelper.getInstance().update(msg);
            }
            boolean isSucceed = XmppImHandler.getInstance().sendMessage(chat, msg);
            LogTools.d(TAG, "\n send msg = " + msgJson + "\n send state = " + isSucceed);
            if (needUpdate) {// 发送完成后是否需要更新数据库
                // Success needs both a true send result and the mobile network check; if either
                // fails, the state is FAIL.
                if (isSucceed && Utils.isMobileNetworkAvailable(this)) {
                    msg.msgSendState = State.SendState.SUCCEED.name();
                } else {
                    msg.msgSendState = State.SendState.FAIL.name();
                }
                boolean isUpdate = MsgDbHelper.getInstance().updateSendState(msg);
                // Observers are told only when the state row was updated, using the UPDATE_MSG
                // kind.
                if (isUpdate) {
                    msg.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    MsgObserveControll.getInstance().notifyChange(msg);// 更新界面上消息的发送状态
                } else {
                    LogTools.e(TAG, "update msg state failed!");
                }
            }
        } else {
            LogTools.e(TAG, "parameter error");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
