/*
 * Turns a group-chat room event into a localized one-line notice. getNoticeMessage stores the
 * event in a field and dispatches on its type to one private builder. Each builder reads that
 * field, so it only holds the right event during that call. Builders resolve accounts to contact
 * nicknames through the contact database, falling back to the raw account when no contact is
 * found. They compare accounts case-insensitively with the current user name to pick first- or
 * third-person wording, and all text comes from string resources filled in by format.
 */
package com.huawei.it.w3m.im.chat.util;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.List;

/**
 * 通知内容
 */
public class RoomNotice {
    public static final String W3_ROOM_ICON_CHANG_BROADCASE = "W3_ROOM_ICON_CHANG_BROADCASE";
    private RoomEvent event;

    /**
     * Returns an empty string for any event type without a case here.
     */
    public String getNoticeMessage(final RoomEvent roomEvent) {
        this.event = roomEvent;
        String noticeMessage = "";
        switch (roomEvent.getType()) {
            case MEMBER_INVITATION:
                noticeMessage = getMemberInvitation();// 群成员邀请
                break;
            case MEMBER_EXIT:
                noticeMessage = getMemberExitNotice();// 群成员主动退出
                break;
            case ROOM_DESTROY:
                noticeMessage = getRoomDestroyNotice();// 解散群聊
                break;
            case MEMBER_REMOVE:
                noticeMessage = getMemberRemoveNotice();// 群成员删除
                break;
            case ONWER_ALTERATION:
                noticeMessage = getOnwerAlterationNotice();// 群成员转让
                break;
            case ROOM_RENAME:
                noticeMessage = getRoomRenameNotice();// 群重新命名
                break;
            default:
                break;
        }
        return noticeMessage;
    }

    private String getRoomRenameNotice() {
        String account = this.event.getTriggerAccount();
        ContactEntity entity = ContactDBHelper.getInstance().findByAccount(account);
        String displayName = entity == null ? account : entity.nickName;
        String message = "";
        // A room still carrying the default name generated for its id is shown with the
        // unrenamed-room label rather than that generated name.
        if (XmppUtil.isDefaultRoomName(event.getRoomId(), event.getRoomName())) {

            message = format(R.string.rename_room_notice, displayName,
                    W3mApp.getInstance().getResources().getString(R.string.chat_multi_unrename));
        } else {

            message = format(R.string.rename_room_notice, displayName, event.getRoomName());
        }
        return message;
    }

    private String getRoomDestroyNotice() {
        RoomDbHelper helper = RoomDbHelper.getInstance();
        RoomEntity roomEntity = helper.queryRoomInfoByRoomId(this.event.getRoomId());
        String rn = roomEntity.roomName;
        // The room name is read from the local room table, not from the event, and a default
        // generated name is swapped for the unrenamed-room label.
        if (XmppUtil.isDefaultRoomName(event.getRoomId(), rn)) {
            rn = W3mApp.getInstance().getResources().getString(R.string.chat_multi_unrename);
        }
        return format(R.string.room_dismiss_notice, rn);
    }

    private String getOnwerAlterationNotice() {

        List<String> list = event.getAlteredUserAccounts();
        // Only the first altered account is named, as the new administrator, so the list is
        // expected to hold at least one entry.
        String account = list.get(0);
        ContactEntity entity = ContactDBHelper.getInstance().findByAccount(account);
        String displayName = entity == null ? account : entity.nickName;
        return format(R.string.new_administrator_notice, displayName);
    }

    private String getMemberRemoveNotice() {

        String message = "";
        // Removal of the current user gets a fixed message with no names. Otherwise only the first
        // removed account is named, with wording chosen by whether the current user triggered the
        // removal.
        if (isTickMe()) {
            message = W3mApp.getInstance().getResources().getString(R.string.remove_by_administrator_notice);
        } else {
            {
                List<String> list = event.getAlteredUserAccounts();
                String account = list.get(0);
                ContactEntity entity = ContactDBHelper.getInstance().findByAccount(account);
                String displayName = entity == null ? account : entity.nickName;
                if (isManager()) {

                    message = format(R.string.administrator_remove_room_member_notice, displayName);
                } else {

                    message = format(R.string.remove_room_member_notice, displayName);
                }
            }
        }
        return message;
    }

    /**
     * True when the current user triggered the event, compared ignoring case.
     */
    private boolean isManager() {

        String mangerAccount = event.getTriggerAccount();

        return mangerAccount.equalsIgnoreCase(Commons.getUserName());
    }

    /**
     * True when any altered account equals the current user name, ignoring case; an empty list
     * yields false.
     */
    private boolean isTickMe() {

        List<String> alteredUserAccounts = event.getAlteredUserAccounts();
        boolean isTickMe = false;
        for (String account : alteredUserAccounts) {

            if (account.equalsIgnoreCase(Commons.getUserName())) {
                isTickMe = true;
                break;
            }
        }
        return isTickMe;
    }

    private String getMemberInvitation() {

        String message = "";
        String room = "";
        String triggerAccount = event.getTriggerAccount();
        ContactDBHelper dBHelper = ContactDBHelper.getInstance();
        ContactEntity entity = dBHelper.findByAccount(triggerAccount);
        String displayName = entity == null ? triggerAccount : entity.nickName;

        // Unlike the other builders, an empty nickname also falls back to the trigger account
        // here.
        if(TextUtils.isEmpty(displayName)) {
        	displayName = triggerAccount;
        }
        // Being among the invitees takes precedence, so the message names only the inviter even if
        // the current user also triggered the event.
        if (isInvitateMe()) {
            message = format(R.string.invite_me_room_notice, displayName);
        } else {
            StringBuilder stringBuffer = new StringBuilder();
            for (String account : event.getAlteredUserAccounts()) {
                entity = dBHelper.findByAccount(account);
                stringBuffer.append(entity == null ? account : entity.nickName).append(" ,");
            }
            // Each name is followed by " ," and the last two characters are cut, so accounts a and
            // b give "a ,b ," (length 6), trimmed to "a ,b". This needs at least one invitee.
            room = stringBuffer.substring(0, stringBuffer.length() - 2);

            // When the current user is the inviter, only the invitee list is inserted; otherwise
            // the inviter's display name comes first.
            if (isMeInvitated()) {
                message = format(R.string.me_invite_room_notice, room);
            } else {
                message = format(R.string.invite_room_notice, displayName, room);
            }
        }
        return message;
    }

    private boolean isMeInvitated() {
        String meAsInvitator = event.getTriggerAccount();
        return meAsInvitator.equalsIgnoreCase(Commons.getUserName());
    }

    private boolean isInvitateMe() {

        List<String> alteredUserAccounts = event.getAlteredUserAccounts();
        boolean isInvitateMe = false;
        for (String account : alteredUserAccounts) {

            if (account.equalsIgnoreCase(Commons.getUserName())) {
                isInvitateMe = true;
                break;
            }
        }
        return isInvitateMe;
    }

    private String getMemberExitNotice() {
        String message = "";

        List<String> alteredUserAccounts = event.getAlteredUserAccounts();
        // The leaving member is taken from the first altered account, not from the event's trigger
        // account.
        String triggerAccount = alteredUserAccounts.get(0);
        ContactDBHelper dBHelper = ContactDBHelper.getInstance();
        ContactEntity entity = dBHelper.findByAccount(triggerAccount);
        String displayName = entity == null ? triggerAccount : entity.nickName;
        message = format(R.string.member_exit_room_notice, displayName);
        return message;
    }

    /**
     * Loads the resource string and uses it as a String.format pattern, so the arguments must
     * match its placeholders in order and type.
     */
    protected String format(int resId, Object... objects) {
        return String.format(W3mApp.getInstance().getResources().getString(resId), objects);
    }
}
