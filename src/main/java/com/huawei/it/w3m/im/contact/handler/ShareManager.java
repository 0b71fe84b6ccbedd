/*
 * Builds card messages that share a person, a subscription node or a hotline into one existing
 * conversation, then stores and sends them. shareCard first loads the conversation named by the
 * constructor's id and picks a builder by card type; each builder starts from getCommonMsg and
 * fills in the JSON body and message type. When the message database saves the message, it is
 * flagged as an outgoing send, pushed to message observers and passed to the XMPP handler together
 * with the conversation's JSON. The public builders read srcChat, so shareCard must have loaded it
 * first.
 */
package com.huawei.it.w3m.im.contact.handler;

import android.content.Context;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.handler.XmppImHandler;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.util.ContactUtils;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager {
    /**
     * Card type codes passed to shareCard; each one selects one builder and one MessageType value.
     */
    public static final int TYPE_PERSONAL_CARD = 1;
    public static final int TYPE_PUBSUB_CARD = 2;
    public static final int TYPE_HOTLINE_CARD = 3;
    private String srcChatId;
    /**
     * Reloaded by shareCard on each call and read by getCommonMsg for the conversation type and
     * receiver.
     */
    private ConversationEntity srcChat;
    private MsgDbHelper mMsgsHelper;
    private ConversationDbHelper chatsHelper;

    public ShareManager(Context context, String srcChatId) {
        this.srcChatId = srcChatId;
        this.mMsgsHelper = new MsgDbHelper();
        chatsHelper = ConversationDbHelper.getInstance();
    }

    public void shareCard(String json, int type) {
        // Concatenating with an empty string turns a null id into the text "null" instead of
        // passing a null argument.
        srcChat = chatsHelper.queryConversationInfoByConversationId("" + srcChatId);

        MsgEntity msg = null;
        switch (type) {
            case TYPE_PERSONAL_CARD:
                msg = getPersonCardMsg(ContactUtils.fromJson(json));
                break;
            case TYPE_PUBSUB_CARD:
                msg = getPubsubCardMsg(json);
                break;
            case TYPE_HOTLINE_CARD:
                msg = getHotlineCardMsg(json);
                break;
            default:
                break;
        }

        // Observers are notified and the message is sent only when the database save reports
        // success, so a failed save leaves nothing shown or sent.
        boolean uri = mMsgsHelper.save(msg);
        if (uri) {
            msg.handlerMsgType = MsgObservable.HandlerMsgType.SEND_MSG;
            MsgObserveControll.getInstance().notifyChange(msg);
            XmppImHandler.getInstance().realSendMessage(this.srcChat.toJson(), msg.toJson(), true);
        }
    }

    public MsgEntity getPersonCardMsg(ContactEntity vo) {
        MsgEntity msg = getCommonMsg();
        msg.msgContent = getSingleContent(vo);
        msg.msgType = MessageType.VCARD_USER.getValue();
        return msg;
    }

    /**
     * Fills the fields every card shares: SENDING state, server time as the send time, the
     * conversation id as receiver and the login name as sender. The packet id is the upper 64 bits
     * of a random UUID written in decimal, so it may start with a minus sign.
     */
    public MsgEntity getCommonMsg() {
        MsgEntity msg = new MsgEntity();
        msg.conversationId = srcChatId + "";
        msg.msgSendState = State.SendState.SENDING.name();
        msg.conversationType = srcChat.conversationType;
        msg.msgSendTime = "" + XmppUtil.getServerTime();
        msg.packetId = "" + UUID.randomUUID().getMostSignificantBits();
        msg.msgReceiver = srcChat.conversationId;
        msg.msgSender = Commons.getUserName();
        return msg;
    }

    public MsgEntity getPubsubCardMsg(String json) {
        MsgEntity msg = getCommonMsg();
        PubsubEntity pubsubVO = PubsubEntity.fromJson(json);
        msg.msgContent = getPubsubContent(pubsubVO);
        msg.msgType = MessageType.VCARD_PUBSUBNODE.getValue();
        return msg;
    }

    public MsgEntity getHotlineCardMsg(String json) {
        MsgEntity msg = getCommonMsg();
        HotlineEntity pubsubVO = HotlineEntity.fromJson(json);
        msg.msgContent = getHotlineContent(pubsubVO);
        msg.msgType = MessageType.VCARD_HOTLINE.getValue();
        return msg;
    }

    /**
     * Serialises the node's id, name, icon URL, description and large QR code URL; on a
     * JSONException the error is logged and the keys added so far are still returned.
     */
    private String getPubsubContent(PubsubEntity pubsubVO) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nodeId", pubsubVO.pubsubId);
            jsonObject.put("nodeName", pubsubVO.getPubsubName());
            jsonObject.put("nodePicUrl", pubsubVO.iconUrl);
            jsonObject.put("description", pubsubVO.getDescription());
            jsonObject.put("qrcodeBigUrl", pubsubVO.qrcodeBigUrl);
        } catch (JSONException e) {
            LogTools.e(e);
        }
        return jsonObject.toString().trim();
    }

    private String getHotlineContent(HotlineEntity pubsubVO) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hotlineDescription", pubsubVO.hotlineDescription);
            jsonObject.put("hotlineName", pubsubVO.hotlineName);
            jsonObject.put("hotlineId", pubsubVO.hotlineId);
            jsonObject.put("hotlineType", pubsubVO.hotlineCallType);
            // The icon URL is not read from the entity; it is built from the current proxy plus a
            // fixed servlet path ending in the hotline id, so a hotline with id 42 gets a URL
            // ending in serviceCallId=42.
            jsonObject.put("hotlineIconUrl", MPUtils.getProxy()
                    + "/m/Service/MEAPRESTServlet?service=mcontact&services/userbehavior/callLinePicDownLoad/downLoad?serviceCallId=" + pubsubVO.hotlineId);
        } catch (JSONException e) {
            LogTools.e(e);
        }
        return jsonObject.toString().trim();
    }

    private String getSingleContent(ContactEntity vo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account", vo.contactsId);
            // Gender is 1 when sex is "M" in either case and 2 for any other value. Telephone and
            // mobile each take only the first entry of their list, or an empty string when the
            // list is empty.
            jsonObject.put("gender", vo.sex.equalsIgnoreCase("M") ? 1 : 2);
            List<String> telephones = vo.getMobileVoips2List();
            jsonObject.put("telephone", telephones.isEmpty() ? "" : telephones.get(0));
            List<String> mobilePhones = vo.getMobilePhones2List();
            jsonObject.put("mobile", mobilePhones.isEmpty() ? "" : mobilePhones.get(0));

            jsonObject.put("email", vo.email);
            jsonObject.put("photoUrl", vo.iconUrl);

            String language = Commons.getLanguage();
            // The cn and en blocks are stored as JSON strings, not nested objects. When the
            // language is "zh", cn carries name and en carries otherName; for any other language
            // the two are swapped.
            if ("zh".equalsIgnoreCase(language)) {
                JSONObject cnJson = new JSONObject();
                cnJson.put("name", vo.name);
                cnJson.put("address", vo.address);
                cnJson.put("department", vo.department);
                cnJson.put("city", "");
                cnJson.put("description", "");
                jsonObject.put("cn", cnJson.toString());

                JSONObject enJson = new JSONObject();
                enJson.put("name", vo.otherName);
                enJson.put("address", vo.address);
                enJson.put("city", "");
                enJson.put("description", "");
                enJson.put("department", vo.department);
                jsonObject.put("en", enJson.toString());
            } else {

                JSONObject cnJson = new JSONObject();
                cnJson.put("name", vo.otherName);
                cnJson.put("address", vo.address);
                cnJson.put("department", vo.department);
                cnJson.put("city", "");
                cnJson.put("description", "");
                jsonObject.put("cn", cnJson.toString());

                JSONObject enJson = new JSONObject();
                enJson.put("name", vo.name);
                enJson.put("address", vo.address);
                enJson.put("city", "");
                enJson.put("description", "");
                enJson.put("department", vo.department);
                jsonObject.put("en", enJson.toString());
            }
        } catch (JSONException e) {
            LogTools.e(e);
        }
        return jsonObject.toString();
    }
}
