/*
 * Turns incoming push broadcasts for the IM bundle into local chat notifications. A message passes
 * several gates in order: the app and global push switches, a matching package name, a non-empty
 * sender in the JSON extras, a parseable PushMessage, a display name for group chats, an existing
 * local conversation, and the host app not being in the foreground. Failing any gate logs the
 * reason and returns without notifying. The sender decides the chat type and name written into a
 * W3SPushMessage, which Notifier.sendNotification then displays.
 */
package com.huawei.it.w3m.im.commom.brocast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.commom.entity.PushMessage;
import com.huawei.it.w3m.im.commom.entity.W3SPushMessage;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.commom.util.Notifier;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.appmanager.AppManager2;
import com.huawei.w3.appmanager.push.AppPushUtils;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.osgi.HostAppUtils;

import huawei.w3.push.model.W3PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * push消息接收广播
 */

public class PushInformationReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();
    public static final String KEY_JID = "sender.jid";
    public static final String KEY_NAME = "sourceName";
    public static final String KEY_PUBSUB_ID = "pubsubId";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogTools.p(TAG, "IM:received a message");
        // Both switches are read again in the log line below so the log shows which of them was
        // off.
        if (intent == null || !AppManager2.getBundleAppPushSwitch("com.huawei.it.w3m.im") || !AppPushUtils.getAllSwitch()) {
            LogTools.p(TAG, "IM:Do not send notification." + AppManager2.getBundleAppPushSwitch("com.huawei.it.w3m.im") + " AllSwitch:" + AppPushUtils.getAllSwitch());
            return;
        }
        W3SPushMessage pushMessageInfo = new W3SPushMessage();
        String packageName = intent.getStringExtra("w3_app_push_packageName");
        W3PushMessage w3PushMessage = intent.getParcelableExtra("w3_app_push_message");
        // Broadcasts meant for other bundles arrive here too, so anything not addressed to the IM
        // package is ignored.
        if (!"com.huawei.it.w3m.im".equals(packageName)) {
            LogTools.p(TAG, "IM:Do not send notification.PackageName is "
                    + packageName + "    msgId:" + w3PushMessage.getMsgId());
            return;
        }
        //解析推送消息中的from,nameCn,nameEn,roomnameCN,roomnameEN
        String from = null;
        String nameCn = null;
        String nameEn = null;
        String roomNameCn = null;
        String roomNameEn = null;
        try {
            // optString returns "" for a missing key, so absent fields become empty strings; if
            // the extras are not valid JSON, every field stays null and the check on from below
            // ends processing.
            JSONObject jsonObject = new JSONObject(w3PushMessage.getExtrasInfo());
            from = jsonObject.optString("from");
            nameCn = jsonObject.optString("nameCn");
            nameEn = jsonObject.optString("nameEn");
            roomNameCn = jsonObject.optString("roomnameCN");
            roomNameEn = jsonObject.optString("roomnameEN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(from)) {
            LogTools.p(TAG, "IM:Do not send notification.From is null.    msgId:" + w3PushMessage.getMsgId());
            return;
        }
        PushMessage message = new PushMessage();
        try {
            // A parse failure drops the message, since the logged title and the pubsub name both
            // come from this object.
            message.parseMessage(w3PushMessage, packageName);
            LogTools.p(TAG, "IM:received a message." + message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (message == null) {
            return;
        }
        String conversationId;
        // Senders starting with "HX" are treated as pubsub accounts: the raw sender is the
        // conversation ID and the push title is the display name.
        if (from.startsWith("HX")) {
            pushMessageInfo.setType(ChatEntity.ChatType.PUBSUB);
            conversationId = from;
            pushMessageInfo.setName(message.getTitle());
        } else {
            // Other senders are normalized to an account before checking whether the result is a
            // group room.
            conversationId = XmppUtil.format2Account(from);
            if (XmppUtil.isRoomJid(conversationId)) {
                String roomName;
                // In Chinese the Chinese room name is used with no fallback; otherwise the English
                // name is used, falling back to the Chinese one, e.g. roomnameEN "" and roomnameCN
                // "Team" gives "Team".
                if (LanguageUtil.isChinese()) {
                    roomName = roomNameCn;
                } else {
                    roomName = TextUtils.isEmpty(roomNameEn) ? roomNameCn : roomNameEn;
                }
                // A group notification without any usable room name is dropped, while a single
                // chat goes ahead even if the chosen person name is empty.
                if (TextUtils.isEmpty(roomName)) {
                    LogTools.p(TAG, "IM:Do not send notification.RoomName is null.    msgId:" + w3PushMessage.getMsgId());
                    return;
                }
                pushMessageInfo.setType(ChatEntity.ChatType.MULTI);
                pushMessageInfo.setName(roomName);
            } else {
                pushMessageInfo.setType(ChatEntity.ChatType.SINGLE);
                if (LanguageUtil.isChinese()) {
                    pushMessageInfo.setName(nameCn);
                } else {
                    pushMessageInfo.setName(nameEn);
                }
            }
        }
        pushMessageInfo.setJid(conversationId);
        pushMessageInfo.setMsgId(w3PushMessage.getMsgId());
        ConversationDbHelper dbHelper = ConversationDbHelper.getInstance();
        // The local conversation row is looked up by ID and chat type; a push for a conversation
        // not stored locally gets no notification.
        String chatId = dbHelper.getChatId(conversationId, pushMessageInfo.getType());
        if (TextUtils.isEmpty(chatId)) {
            LogTools.p(TAG, "IM:Do not send notification.ConversationId is null.Db query error.    msgId:" + w3PushMessage.getMsgId());
            return;
        }
        pushMessageInfo.setChatid(chatId);
        if (!isNeedNotify(context, chatId)) {
            LogTools.p(TAG, "IM:w3mobile is activated. Do not send notification. " + message.toString());
            return;
        }
        Notifier.sendNotification(context, pushMessageInfo);
    }

    /**
     * The result depends only on whether the host application is the top activity: true (notify)
     * when it is in the background, false when it is in front.
     */
    private boolean isNeedNotify(Context context, String chatId) {
        boolean isBackground = false;
        //后台
        if (!Utils.isTopActivity(HostAppUtils.getHostApplicationContext(W3mApp.getInstance()))) {
            isBackground = true;
        }

        return isBackground;
    }
}
