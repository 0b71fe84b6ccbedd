/*
 * Confirmation dialog that sends a person card for one contact into an existing conversation.
 * getInstance stores the contact's account, name and source chat id as arguments; on confirm, the
 * contact is loaded from the database by account, a VCARD_TO message is built for the source
 * conversation, saved locally, then handed to XmppImHandler for sending. The host activity is
 * finished after confirming, whether or not the contact was found.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.handler.XmppImHandler;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.UUID;

/**
 * <p>
 * Description: 独立提示发送的弹出在fragment中的dailog
 */
public class SelectOneContactDialogFragment extends DialogFragment {

    /**
     * Argument key for the account whose card is sent; read back in the confirm listener.
     */
    private static final String SELECTED_USER_ACCOUNT = "selectedUserAccount";

    /**
     * @param srcChatId 对应的聊天id
     * @param xmppUserAccount 聊天用户的账号
     * @param nickName 联系人的名字
     */
    public static SelectOneContactDialogFragment getInstance(long srcChatId,
                                                             String xmppUserAccount,
                                                             String nickName) {
        // Values go through arguments, which survive fragment re-creation, unlike constructor
        // parameters.
        SelectOneContactDialogFragment sendToDialogFragment = new SelectOneContactDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(SELECTED_USER_ACCOUNT, xmppUserAccount);
        bundle.putString("nickName", nickName);
        bundle.putLong("chatId", srcChatId);
        sendToDialogFragment.setArguments(bundle);
        return sendToDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View.OnClickListener yesOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ContactDBHelper contactManager = ContactDBHelper.getInstance();
                String xmppUserAccount = getArguments().getString(
                        SELECTED_USER_ACCOUNT);
                ContactEntity contactVO = contactManager
                        .findByAccount(xmppUserAccount);
                // Without a local contact there is nothing to put on the card, so the dialog
                // closes and the activity finishes without sending.
                if (contactVO == null) {
                    dismiss();
                    getActivity().finish();
                    return;
                }

                MsgDbHelper mMsgsHelper = new MsgDbHelper();
                ConversationDbHelper chatsHelper = ConversationDbHelper
                        .getInstance();
                long srcChatId = getArguments().getLong("chatId");
                // Conversation ids are looked up as strings, so the long chat id is converted
                // first.
                ConversationEntity srcChat = chatsHelper
                        .queryConversationInfoByConversationId(srcChatId + "");
                MsgEntity msg = new MsgEntity();
                setMsgValue(msg, srcChatId, srcChat, xmppUserAccount, contactVO);
                // The message is saved in SENDING state before the send is attempted.
                mMsgsHelper.save(msg);
                // 发送消息,执行真正发消息的操作
                XmppImHandler.getInstance().realSendMessage(srcChat.toJson(),
                        msg.toJson(), true);
                dismiss();
                getActivity().finish();
            }
        };

        // The dialog view and alert come from shared helpers; only the confirm action is defined
        // here.
        View v = Utils.getViewForSendDialog(this, getActivity(), yesOnClickListener);
        return Utils.getAlertDialogForSendDialog(this, getActivity(), v);
    }

    private void setMsgValue(MsgEntity msg, long srcChatId,
                             ConversationEntity srcChat,
                             String xmppUserAccount,
                             ContactEntity contactVO) {
        // packetId is a full random UUID string; msgDocId is the UUID's upper 64 bits as a signed
        // decimal string, so it may be negative.
        msg.packetId = UUID.randomUUID().toString();
        msg.msgDocId = UUID.randomUUID().getMostSignificantBits() + "";
        msg.conversationType = srcChat.conversationType;
        // The receiver is the conversation's account, not the card's contact; the contact appears
        // only inside msgContent.
        msg.msgReceiver = XmppUtil.format2Account(srcChat.conversationId);
        msg.msgSendState = State.SendState.SENDING.name();
        msg.msgSender = Commons.getUserName();
        msg.msgSendTime = XmppUtil.getServerTime() + "";
        // The content is the PersonCard serialized to JSON.
        msg.msgContent = JsonUtils.parseObject2Json(createPersonCard(
                xmppUserAccount, contactVO));
        msg.msgType = ContentType.VCARD_TO.name();
    }

    private PersonCard createPersonCard(String xmppUserAccount, ContactEntity contactVO) {
        PersonCard personCard = new PersonCard();
        personCard.setAccount(xmppUserAccount);
        personCard.setName(Utils.getFullName(contactVO));
        personCard.setDepartment(Utils.getPrimaryAndLastDeptName(contactVO));
        personCard.setPhotoUrl(contactVO.iconUrl);
        return personCard;
    }

    /**
     * Card payload: account, full name, primary and last department name, and photo URL of the
     * shared contact.
     */
    class PersonCard {
        private String account;
        private String name;
        private String photoUrl;
        private String department;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

    }

}
