/*
 * Settings screen for a single chat. It reads the chat id from its arguments and loads the
 * conversation from the local database in onActivityCreated, and only when that row exists does
 * setupViews build the member grid (the peer contact plus an add entry) and attach listeners for
 * pinning, message search and clearing history. Views, drawables and isTop are first set in
 * setupViews, so the click handlers depend on it having run. Pin changes go through
 * ConversationHandler and are mirrored in mChat and in the switch image.
 */
package com.huawei.it.w3m.im.chat.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.adapter.MemberAdapter;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.Member;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.chat.ui.ChatDetailInfoActivity;
import com.huawei.it.w3m.im.chat.ui.SearchMsgsActivity;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.commom.widget.dialog.W3Dialog;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;
import com.huawei.it.w3m.im.contact.widget.EntryView;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;

import java.util.ArrayList;

public class ChatDetailInfoFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Conversation id read from the "chatId" argument; it is reused for every database lookup, the
     * search screen and the add-member flow.
     */
    private String mChatId;

    private ImageView ivSetTop;

    /**
     * Loaded in setupViews and used by setSwitchBtnBg, so the switch image cannot be updated
     * before setupViews has run.
     */
    private Drawable icSwitchBtnOn;
    private Drawable icSwitchBtnOff;

    /**
     * Local copy of the pinned state; handleButtonClick flips it before the update and flips it
     * back if the update fails.
     */
    private boolean isTop;
    private ConversationEntity mChat;

    /**
     * Stores the chat id under "chatId" in the fragment arguments, which onActivityCreated reads
     * back; arguments are restored when the system recreates the fragment.
     */
    public static ChatDetailInfoFragment newInstance(String chatId) {
        ChatDetailInfoFragment frag = new ChatDetailInfoFragment();
        Bundle args = new Bundle();
        args.putString("chatId", chatId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.chat_detailinfo_fm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getArguments returns null unless arguments were set, as newInstance does, so creating
        // the fragment any other way fails here.
        mChatId = getArguments().getString("chatId");
        mChat = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(mChatId);
        // With no stored conversation, setupViews is skipped, so the grid stays empty and none of
        // the buttons get listeners.
        if (mChat != null) {
            setupViews();
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void setupViews() {
        View rootView = getView();
        icSwitchBtnOn = getResources().getDrawable(R.drawable.switchbtn_on);
        icSwitchBtnOff = getResources().getDrawable(R.drawable.switchbtn_off);

        // 成员列表
        GridView gvMember = (GridView) rootView.findViewById(R.id.gv_member);
        MemberAdapter adapter = new MemberAdapter(getActivity(), mChat.conversationId, null);
        gvMember.setAdapter(adapter);
        gvMember.setOnItemClickListener(this);

        // 按钮
        EntryView evSetTop = (EntryView) rootView.findViewById(R.id.ev_settings_top);
        EntryView evFindMsg = (EntryView) rootView.findViewById(R.id.ev_find_msg);
        EntryView evCleanMsg = (EntryView) rootView.findViewById(R.id.ev_clean_msg);

        // The listener goes on the entry's trailing image rather than the entry itself, which is
        // why handleButtonClick matches the clicked view against ivSetTop.
        ivSetTop = evSetTop.getEntryNextView();

        ivSetTop.setOnClickListener(this);
        evFindMsg.setOnClickListener(this);
        evCleanMsg.setOnClickListener(this);

        // The conversation id is converted to an account for the contact lookup; when no contact
        // is stored, a placeholder with only that account and a generated icon URL is used so the
        // grid still shows the peer.
        String w3account = XmppUtil.format2Account(mChat.conversationId);
        ContactEntity contact = ContactDBHelper.getInstance().findByAccount(w3account);
        if (contact == null) {
            contact = new ContactEntity();
            contact.contactsId = w3account;
            contact.generateIconUrl();
        }
        // The grid gets exactly two items, the peer and a PLUS entry; onItemClick chooses its
        // action from each item's type.
        ArrayList<Member> list = new ArrayList<Member>();
        list.add(new Member(contact, Member.Type.USER));
        list.add(new Member(null, Member.Type.PLUS));
        adapter.setData(list);

        isTop = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(mChatId).isTop;
        setSwitchBtnBg(ivSetTop, isTop);
    }

    private void setSwitchBtnBg(ImageView view, boolean isOn) {
        view.setBackgroundDrawable(isOn ? icSwitchBtnOn : icSwitchBtnOff);
    }

    @Override
    public void onClick(View v) {
        // Any id other than find and clean, including the pin switch image, falls through to
        // handleButtonClick.
        switch (v.getId()) {
            case R.id.ev_find_msg:
                Intent intent = new Intent(getActivity(), SearchMsgsActivity.class);
                intent.putExtra("chatId", mChatId);
                getActivity().startActivity(intent);
                break;
            // 清空聊天记录处理
            case R.id.ev_clean_msg:
                showDialog();
                break;
            default:
                handleButtonClick(v);
        }

    }

    /**
     * Asks for confirmation before clearing; only the right button clears history, the left one
     * just closes the dialog.
     */
    private void showDialog() {
        W3Dialog mDialog = new W3Dialog(getActivity());
        mDialog.setTitleText(getResources().getString(R.string.chat_dialog_hint));
        mDialog.setBodyText(getResources().getString(R.string.chat_delete_confirm));
        mDialog.setLeftButton(getResources().getString(R.string.w3s_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog.setRightButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ConversationEntity entity = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(mChatId);
                if (entity != null) {
                    // Single chats clear history with DeleteAllMsg; every other conversation type
                    // uses updateDeleteAllMsg.
                    if (ChatEntity.ChatType.SINGLE.equals(entity.conversationType)) {
                        MsgHandler.getInstance().DeleteAllMsg(entity.conversationId);
                    } else {
                        MsgHandler.getInstance().updateDeleteAllMsg(entity.conversationId);
                    }
                }
                // The toast and the deletemark reset run even when no conversation row was found.
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.chat_already_clean), Toast.LENGTH_SHORT).show();
                ChatDetailInfoActivity.deletemark = false;
            }
        });
        mDialog.show();
    }

    /**
     * Flips isTop first, then applies it: starting unpinned, isTop becomes true; on success mChat
     * and the switch image take the new state, and on failure a full-list toast is shown and isTop
     * returns to false. A failed unpin reverts silently with no toast.
     */
    private void handleButtonClick(View v) {
        if (v == ivSetTop) {
            isTop = !isTop;
            // 置顶处理
            ConversationEntity conversationEntity = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(this.mChatId);
            // With no stored row, a conversation of type SINGLE is obtained from
            // ConversationHandler so the pin update has an entity to work on.
            if (conversationEntity == null) {
                conversationEntity = ConversationHandler.getInstance().getChat(mChatId, ChatEntity.ChatType.SINGLE);
            }
            boolean ret = ConversationHandler.getInstance().setConversationTop(conversationEntity, isTop);
            if (ret) {
                mChat.isTop = isTop;
                setSwitchBtnBg(ivSetTop, isTop);
            } else if (isTop) {//置顶失败，吐司提示
                Toast.makeText(getActivity(), R.string.set_top_full_prompt, Toast.LENGTH_SHORT).show();
            }
            if (!ret) {
                isTop = !isTop;
            }

        }
    }

    /**
     * Dispatches on the tapped member's type: USER opens that contact's detail page and PLUS opens
     * member selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MemberAdapter adapter = (MemberAdapter) parent.getAdapter();
        Member member = adapter.getItem(position);
        switch (member.getType()) {
            // 点击成员
            case USER:
                goToDetailPage(member.getUser());
                break;
            // 点击添加成员按钮
            case PLUS:
                // 调起发起会话页面，进行人员选择
                ConversationEntity conversationEntity = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(mChatId);
                if (conversationEntity == null) {
                    conversationEntity = ConversationHandler.getInstance().getChat(mChatId, ChatEntity.ChatType.SINGLE);
                }
                // Opens StartChatActivity in add-member mode for this chat id.
                StartChatActivity.launchAddMember(getActivity(), mChatId);
                break;
            default:
                break;
        }

    }

    /**
     * 进入联系人详情页
     */
    private void goToDetailPage(ContactEntity user) {
        // Passes the contact's contactsId as "w3account"; for a placeholder contact this is the
        // account built in setupViews.
        Intent intent = new Intent(getActivity(), VcardActivity.class);
        intent.putExtra("w3account", user.contactsId);
        getActivity().startActivity(intent);
    }

}
