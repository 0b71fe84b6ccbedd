/*
 * Sets up and tears down the instant-messaging session through one process-wide instance.
 * initBundle runs once and, on a background thread, registers the chat-message and XMPP status
 * listeners, starts login, loads face data and posts the unread badge. onMainLoading runs once a
 * user name exists, fetching the current user's data and marking messages stuck in SENDING as
 * FAIL. The status listener records the newest local send time on CONNECTING and then reuses it on
 * CONNECTION_SUCCESS to sync contacts, rooms and pub-sub. destroy runs once and reverses the
 * session.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.service.ChatService;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.State.SendState;
import com.huawei.it.w3m.im.contact.handler.CurrentUserMsgHandler;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.cc.CCHandler;
import com.huawei.it.w3m.im.subscription.cc.states.CCConversation;
import com.huawei.it.w3m.im.xmpp.action.XmppAuthenticationAction;
import com.huawei.it.w3m.im.xmpp.action.XmppPubSubAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.XmppStatus;
import com.huawei.it.w3m.im.xmpp.listener.XmppListenerManager;
import com.huawei.it.w3m.im.xmpp.listener.XmppStatusListener;
import com.huawei.w3.mobile.core.autotab.AutoTabInfo;
import com.huawei.w3.mobile.core.autotab.AutoTabUtils;
import com.huawei.w3.mobile.core.system.AppConfiguration;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlobalInitializer {
    private static final String TAG = GlobalInitializer.class.getSimpleName();

    private static final GlobalInitializer instance = new GlobalInitializer();

    private volatile ChatMessageListenerManager mChatMessageListenerManager;

    /**
     * Static throttle stamp for onXmppLoginSuccess; starting at 0 lets the first call through.
     */
    private static long lastUpdateTime = 0;

    /**
     * Written by onXmppConnected and read by onXmppLoginSuccess; it holds "0" when there is no
     * usable local time.
     */
    private String lastMsgSendTime;

    /**
     * None of these three flags is reset in this class, so after destroy a later initBundle or
     * onMainLoading also returns early.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);//初始化标志

    private AtomicBoolean loaded = new AtomicBoolean(false);//loaded标志

    private AtomicBoolean destroyed = new AtomicBoolean(false);//destroyed标志

    private GlobalInitializer() {
    }

    public static GlobalInitializer getInstance() {
        return instance;
    }

    public void initBundle() {
        if (inited.get()) {
            return;
        }
        inited.set(true);
        LogTools.d("tag", "GlobalInitializer  started");
        new Thread() {
            @Override
            public void run() {
                // Background priority keeps this setup from competing with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Both listeners are registered before login so that status events raised by login
                // reach xmppStatusListener.
                initMsgListener();
                initXmppStatusListener();
                XmppAuthenticationAction.getInstance().login();
                FaceConversionUtil.getInstace().initDefault(W3mApp.getInstance());

                AutoTabInfo tabObject = new AutoTabInfo(2);
                tabObject.setClassName("ChatListFragment");
                int count = ConversationHandler.getInstance().getRedPoint();
                tabObject.setCount(count);
                // The badge is only sent when there are unread conversations; a zero count just
                // marks the tab object hidden.
                if (count > 0) {
                    tabObject.setVisiable(true);
                    AutoTabUtils.sendRedPointHit(W3mApp.getInstance(), tabObject);
                } else {
                    tabObject.setVisiable(false);
                }
            }
        }.start();
        // Runs on the caller's thread right away, without waiting for the background setup.
        AppConfiguration.setEncryptAllRequest(false);
    }

    public void onMainLoading() {
        // Returning before loaded is set means a call made before a user name exists can be
        // retried later.
        if (TextUtils.isEmpty(Commons.getUserName())) {
            return;
        }

        if (loaded.get()) {
            return;
        }
        loaded.set(true);
        LogTools.d("tag", "GlobalInitializer  onMainLoading");
        new CurrentUserMsgHandler().getMsgFromNet();

        new Thread() {
            @Override
            public void run() {
                // The database scan and updates run off the calling thread.
                resetSendState();
            }
        }.start();
    }

    private XmppStatusListener xmppStatusListener = new XmppStatusListener() {

        @Override
        public void onStatus(XmppStatus status) {
            // Any other status, or either status while no user name is set, is ignored.
            if (XmppStatus.CONNECTION_SUCCESS.equals(status) && !TextUtils.isEmpty(Commons.getUserName())) {
                LogTools.i(TAG, "listener  onXmppLoginSuccess   ");
                onXmppLoginSuccess();
            } else if (XmppStatus.CONNECTING.equals(status) && !TextUtils.isEmpty(Commons.getUserName())) {
                LogTools.i(TAG, "listener  onXmppConnected   ");
                onXmppConnected();
            }
        }
    };

    private void initXmppStatusListener() {
        // The contains check stops repeated initBundle paths from registering the same listener
        // twice.
        if (!XmppListenerManager.getInstance().getXmppStatusListeners().contains(xmppStatusListener)) {
            XmppListenerManager.getInstance().addXmppStatusListener(xmppStatusListener);
        }
    }

    /**
     * Shares the instance monitor with onXmppLoginSuccess, so the send time is never read halfway
     * through an update.
     */
    protected synchronized void onXmppConnected() {
        // 记录本地最新一条消息的发送时间
        MsgEntity lastMsgEntity = MsgDbHelper.getInstance().findFirst(null, "order by msg_send_time desc", null);
        if (lastMsgEntity != null) {
            lastMsgSendTime = lastMsgEntity.msgSendTime;
            // A newest row with an empty msgSendTime is treated the same as having no rows, giving
            // "0".
            if (TextUtils.isEmpty(lastMsgSendTime)) {
                lastMsgSendTime = "0";
            }
        } else {
            lastMsgSendTime = "0";
        }
    }

    protected synchronized void onXmppLoginSuccess() {

        // Example: a success at 5 s after one at 0 s returns here, while one at 12 s proceeds and
        // becomes the new stamp.
        if (System.currentTimeMillis() - lastUpdateTime < 10 * 1000) {
            return;
        }

        lastUpdateTime = System.currentTimeMillis();

        LogTools.p(TAG, "[Method] onXmppLoginSuccess ---------->");

        new ContactsSyncManager().execute();
        String sendTime = SharedPreferencesUtils.getInstance().getString(
                "min_msg_send_time");
        // A stored min_msg_send_time makes the room list sync from "0", while pub-sub always uses
        // lastMsgSendTime.
        if (!TextUtils.isEmpty(sendTime)) {
            new RoomListSyncManager().execute("0");
        } else {
            new RoomListSyncManager().execute(lastMsgSendTime);
        }

        PubSubSyncManager.getInstance().excute(lastMsgSendTime);
    }

    /**
     * Each SENDING message, read in msg_send_time order, is switched to FAIL and updated one row
     * at a time.
     */
    private void resetSendState() {
        List<MsgEntity> msgEntities = MsgDbHelper.getInstance().queryMsgsByState(
                SendState.SENDING.name(),
                "msg_send_time");
        if (msgEntities != null && msgEntities.size() > 0) {
            for (MsgEntity msgEntity : msgEntities) {
                msgEntity.msgSendState = SendState.FAIL.name();
                MsgDbHelper.getInstance().updateSendState(msgEntity);
            }
        }
    }

    private void initMsgListener() {
        mChatMessageListenerManager = new ChatMessageListenerManager(W3mApp.getInstance());
        mChatMessageListenerManager.initChatMessageListenerManager();
    }

    private void breakCC() {
        CCEngine engine = CCEngine.getInstance();
        // Only an active CCConversation with a non-empty pub-sub id gets the "#hx_callOutCC"
        // command.
        if (engine.ccState instanceof CCConversation
                && engine.pubsub != null
                && !TextUtils.isEmpty(engine.pubsub.pubsubId)) {

            String nodeId = engine.pubsub.pubsubId;
            String copyAccessCode = engine.accessCode;
            String copyVdnId = engine.vdnId;
            String copyCallId = engine.callId;
            XmppCommand command = CCHandler.buildXmppCommand("#hx_callOutCC", nodeId,
                    null, copyAccessCode, copyVdnId, copyCallId, false);
            if (command != null) {
                Log.i("cc", "SendCCMessageTask   code=" + command.getCode() + " nodeId=" +
                        command.getNodeId() + " content=" + command.getContent() + " codeParam=" +
                        command.getCodeParam() + " manual=" + command.getIsManual() + " appInfo=" +
                        command.getAppInfo());
                try {
                    XmppPubSubAction.getInstance().sendCommand(command);
                    // finishCC is reached only if sendCommand did not throw; a failed send leaves
                    // the engine state unchanged.
                    engine.finishCC(false);
                } catch (XmppException e1) {
                }
            }
        }
    }

    public void destroy() {
        if (destroyed.get()) {
            return;
        }

        destroyed.set(true);

        Log.i("tag", "GlobalInitializer  destroy");
        // The CC command goes out over XMPP, so it is sent before logout closes the session.
        breakCC();
        XmppAuthenticationAction.getInstance().logout();

        ConversationHandler.clearInstance();

        W3mApp.getInstance().stopService(new Intent(W3mApp.getInstance(), ChatService.class));

        // A local copy of the volatile field makes the null check and the destroy call use the
        // same reference.
        ChatMessageListenerManager manager = mChatMessageListenerManager;
        if (manager != null) {
            manager.doDestroyChatMessageListenerManager();
        }
        mChatMessageListenerManager = null;

    }

}
