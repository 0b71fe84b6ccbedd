/*
 * Forwards the shared content as chat messages. For each destination, doShare gets the
 * conversation, builds a message from the ShareEntity's type, content and additional data, and
 * sends it. If additional text is present, a separate plain-text message follows. One success
 * toast is shown after the loop. reallySendMsg saves each message to the local database first;
 * only then does it notify observers, update the conversation's last message and hand the message
 * to the XMPP handler. If the save fails, the message is dropped with a log line. validate
 * requires type and content, plus additional for image files, and needShowDialog returns true.
 */
package com.huawei.it.w3m.im.commom.share;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.entity.ShareEntity;
import com.huawei.it.w3m.im.commom.handler.XmppImHandler;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageShare extends BasicShareProcesser
{
    @Override
    protected void doShare(ShareEntity data, List<String> accounts, String chatType, String additionWord)
    {
        // Each account is handled on its own, so a list of three contacts produces three
        // conversations and at least three sent messages.
        for (String account : accounts)
        {
            // 创建单群聊
            ConversationEntity conv = creatOrBuildChat(account, chatType);
            // 构造消息实体
            MsgEntity msg = buildMsg(conv, data.type, data.content, data.additional);
            
            // 发送
            reallySendMsg(msg, conv);
            
            // 发送说明文字
            if (!TextUtils.isEmpty(additionWord))
            {
                // Sent after the main message, as plain text with its own packet ID; an empty
                // additional value is passed because only image files use that field.
                MsgEntity additionMsg = buildMsg(conv, MessageType.TEXT_PLAIN.getValue(), additionWord, "");
                reallySendMsg(additionMsg, conv);
            }
        }
        // 提醒分享成功
        Utils.toast(R.string.share_complete);
    }
    
    /**
     * 创建单群聊
     * 
     * @param chatId
     *            单聊时为账号，群聊为ID
     * @param chatType
     * @return
     */
    private ConversationEntity creatOrBuildChat(String chatId, String chatType)
    {
        
        // buildMsg reads this conversation's fields directly, so this lookup must yield a
        // conversation for every account passed to doShare.
        return ConversationHandler.getInstance().getChat(chatId, chatType);
    }
    
    /**
     * 构造消息实体
     * 
     * @param conv
     * @param type
     * @param content
     * @return
     */
    private MsgEntity buildMsg(ConversationEntity conv, String type, String content, String additional)
    {
        MsgEntity msg = new MsgEntity();
        msg.conversationId = conv.conversationId;
        msg.msgSendState = State.SendState.SENDING.name();
        msg.msgSender = Commons.getUserName();
        // The send time is the server time turned into a string by concatenation.
        msg.msgSendTime = "" + XmppUtil.getServerTime();
        String destChatType = conv.conversationType;
        String destChatJid = conv.conversationId;
        msg.conversationType = destChatType;
        // A group message is addressed to the conversation ID as it is, while a single-chat ID is
        // first passed through XmppUtil.format2Account.
        if (ChatEntity.ChatType.MULTI.equals(conv.conversationType))
        {
            msg.msgReceiver = conv.conversationId;
        }
        else
        {
            msg.msgReceiver = XmppUtil.format2Account(destChatJid);
        }
        msg.msgType = type;
        msg.msgContent = content;
        // Only FILE_IMAGE messages keep the additional data, as msgDocId; for other types it is
        // ignored.
        if (MessageType.FILE_IMAGE.getValue().equals(type))
        {
            msg.msgDocId = additional;
        }
        // A fresh random packet ID is made for each message, so the main message and the follow-up
        // text never share an ID.
        msg.packetId = UUID.randomUUID().toString();
        
        return msg;
    }
    
    /**
     * 真正发送消息
     * 
     * @param newMsg
     * @param destChat
     */
    private synchronized void reallySendMsg(MsgEntity newMsg, ConversationEntity destChat)
    {
        // The method is synchronized on the instance, and the factory creates a new instance per
        // call, so sends are serialized only within one processer. Saving comes first, so
        // observers and the conversation list only hear about messages that were stored.
        boolean isSave = MsgDbHelper.getInstance().save(newMsg);
        if (isSave)
        {
            newMsg.handlerMsgType = MsgObservable.HandlerMsgType.SEND_MSG;
            MsgObserveControll.getInstance().notifyChange(newMsg);
            
            // 更新到聊天会话界面
            ConversationDbHelper.getInstance().updateSendLastmsg(destChat, newMsg);
            
            // 图片类消息发送前清空下载状态
            if ((MessageType.FILE_IMAGE.getValue().equals(newMsg.msgType)
                    || MessageType.NEWS_IMAGE.getValue().equals(newMsg.msgType)))
            {
                // This runs after the save and the last-message update, so those still see the
                // original content; only the JSON handed to realSendMessage carries the cleared
                // download state.
                newMsg.msgContent = updateMsgContentByKey(newMsg.msgContent, "downLoadState", "");
            }
            XmppImHandler.getInstance().realSendMessage(destChat.toJson(), newMsg.toJson(), true);
        }
        else
        {
            LogTools.e(TAG, "reallySendMsg failed, insert Msg to db failed!");
        }
    }
    
    /**
     * 文本数据中提取指定字段key更新成新的value
     * 
     * @param msgContent
     * @param key
     *            指定key
     * @param value
     *            指定value
     * @return
     */
    private String updateMsgContentByKey(String msgContent, String key, String value)
    {
        // A null or unparsable content is returned unchanged. A present key is reset, for example
        // {"url":"u","downLoadState":"2"} becomes {"url":"u","downLoadState":""}. An absent key
        // only re-serializes the JSON.
        if (msgContent != null)
        {
            try
            {
                JSONObject json = new JSONObject(msgContent);
                if (json.has(key))
                {
                    json.remove(key);
                    json.put(key, value);
                }
                return json.toString();
            }
            catch (JSONException e)
            {
                LogTools.e(TAG, e);
            }
        }
        return msgContent;
    }
    
    @Override
    public boolean needShowDialog()
    {
        return true;
    }
    
    @Override
    public boolean validate(ShareEntity data)
    {
        boolean result = true;
        // A null entity fails without a log line.
        if (data == null)
        {
            result = false;
        }
        else
        {
            // Both checks run, so an image with empty content and empty additional data logs two
            // warnings.
            if (TextUtils.isEmpty(data.type) || TextUtils.isEmpty(data.content))
            {
                LogUtils.w(TAG, "消息分享的消息类型 type ，消息内容 content 不能为空 ");
                result = false;
            }
            if (MessageType.FILE_IMAGE.getValue().equals(data.type) && TextUtils.isEmpty(data.additional))
            {
                LogUtils.w(TAG, "文件类的消息，附加数据 additional 不能为空");
                result = false;
            }
        }
        
        return result;
    }
    
}
