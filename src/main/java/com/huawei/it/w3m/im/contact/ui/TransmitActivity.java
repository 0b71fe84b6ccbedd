/*
 * Forwards a share payload to a chosen conversation, group room or set of contacts. onCreate fills
 * a ShareEntity either from a Base64-encoded JSON "key" inside the "w3_bundle_args" map or from
 * plain intent extras, then shows one of three picker fragments stacked in one container. Each
 * public shareBy method picks a ShareProcesser by the payload category, validates the payload, and
 * either sends at once and finishes or shows a dialog that sends with optional extra words. Back
 * steps from the group picker to the contact picker to the conversation picker, then finishes.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.entity.ShareEntity;
import com.huawei.it.w3m.im.commom.share.ShareProcesser;
import com.huawei.it.w3m.im.commom.share.ShareProcesserFactory;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.fragment.PickContactFragment;
import com.huawei.it.w3m.im.contact.fragment.PickConvFragment;
import com.huawei.it.w3m.im.contact.fragment.PickGroupFragment;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransmitActivity extends MPFragmentActivity {
    private PickContactFragment contactFragment;
    private PickConvFragment convFragment;
    private PickGroupFragment groupFragment;
    /**
     * Filled once in onCreate by interruptIntent and read by every share path.
     */
    private ShareEntity shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_transmit_activity);
        shareData = new ShareEntity();
        interruptIntent();
        FragmentManager fm = this.getSupportFragmentManager();
        // Fragments are found by tag so that instances restored after recreation are reused; the
        // conversation picker is added only when none exists yet.
        convFragment = (PickConvFragment) fm.findFragmentByTag("conv");
        contactFragment = (PickContactFragment) fm.findFragmentByTag("contact");
        groupFragment = (PickGroupFragment) fm.findFragmentByTag("group");
        if (null == convFragment) {
            showConvFragment();
        }
    }

    /**
     * Adds the conversation picker on first use, hides whichever other picker is visible and shows
     * this one in one transaction; the contact and group methods follow the same pattern.
     */
    public void showConvFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (null == convFragment) {
            convFragment = new PickConvFragment();
            ft.add(R.id.contact_send_content, convFragment, "conv");
        }

        if (null != groupFragment && !groupFragment.isHidden()) {
            ft.hide(groupFragment);
        }

        if (null != contactFragment && !contactFragment.isHidden()) {
            ft.hide(contactFragment);
        }

        ft.show(convFragment);
        ft.commit();
    }

    public void showContactFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (null == contactFragment) {
            contactFragment = new PickContactFragment();
            ft.add(R.id.contact_send_content, contactFragment, "contact");
        }

        if (null != groupFragment && !groupFragment.isHidden()) {
            ft.hide(groupFragment);
        }

        if (null != convFragment && !convFragment.isHidden()) {
            ft.hide(convFragment);
        }

        ft.show(contactFragment);
        ft.commit();
    }

    public void showGroupFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (null == groupFragment) {
            groupFragment = new PickGroupFragment();
            ft.add(R.id.contact_send_content, groupFragment, "group");
        }
        if (null != contactFragment && !contactFragment.isHidden()) {
            ft.hide(contactFragment);
        }
        if (null != convFragment && !convFragment.isHidden()) {
            ft.hide(convFragment);
        }

        ft.show(groupFragment);
        ft.commit();
    }

    private void interruptIntent() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The map path is taken whenever the extras contain "w3_bundle_args", even if it lacks
        // "key", in which case every field keeps its ShareEntity default.
        if (bundle != null && bundle.containsKey("w3_bundle_args")) {
            Map<?, ?> tmpObjMap = (Map<?, ?>) bundle.get("w3_bundle_args");
            Map<String, String> dataMap = Utils.convertObjectMapByClass(tmpObjMap, String.class, String.class);
            if (dataMap.containsKey("key")) {
                // The value is Base64 text without line breaks; the decoded bytes become a String
                // in the platform default charset.
                byte[] val = Base64.decode(dataMap.get("key"), Base64.NO_WRAP);
                String jsonStr = new String(val);
                try {
                    JSONObject data = new JSONObject(jsonStr);
                    // Each field is set only when its key is present; a JSONException is logged
                    // and leaves the fields read before it in place.
                    if (data.has("category")) {
                        shareData.category = data.getInt("category");
                    }
                    if (data.has("emailMsgType")) {
                        shareData.emailMsgType = data.getString("emailMsgType");
                    }
                    if (data.has("emailMsgData")) {
                        shareData.emailMsgData = data.getString("emailMsgData");
                    }
                    if (data.has("emailFrom")) {
                        shareData.emailFrom = data.getString("emailFrom");
                    }
                    if (data.has("msgType")) {
                        shareData.type = data.getString("msgType");
                    }
                    if (data.has("msgContent")) {
                        shareData.content = data.getString("msgContent");
                    }
                    if (data.has("option")) {
                        shareData.additional = data.getString("option");
                    }
                    if (data.has("staticesData")) {
                        shareData.staticesData = data.getString("staticesData");
                    }
                } catch (JSONException e) {
                    LogUtils.i("SendToActivity", e.toString());
                }
            }
        } else {
            // Without the map the category defaults to 1 and the string fields are null when
            // absent.
            shareData.category = intent.getIntExtra("category", 1);
            shareData.emailMsgType = intent.getStringExtra("emailMsgType");
            shareData.emailMsgData = intent.getStringExtra("emailMsgData");
            shareData.emailFrom = intent.getStringExtra("emailFrom");
            shareData.type = intent.getStringExtra("msgType");
            shareData.content = intent.getStringExtra("msgContent");
            shareData.additional = intent.getStringExtra("option");
            shareData.staticesData  = intent.getStringExtra("staticesData");
        }
    }

    public void shareByConversation(final ConversationEntity conv) {
        // When validate fails nothing is sent and the activity stays open.
        ShareProcesser processer = ShareProcesserFactory.getShareProcesser(shareData.category);
        if (processer.validate(shareData)) {
            if (processer.needShowDialog()) {
                // A null conversation name becomes "" for the dialog.
                showShareDialog(conv.conversationName == null ? "" : conv.conversationName, processer, conv, null, null);
            } else {
                processer.shareByConversation(shareData, conv);
                finish();
            }
        }
    }

    public void shareByRoom(final RoomEntity room) {
        ShareProcesser processer = ShareProcesserFactory.getShareProcesser(shareData.category);
        if (processer.validate(shareData)) {
            if (processer.needShowDialog()) {
                showShareDialog(room.roomName == null ? "" : room.roomName, processer, null, room, null);
            } else {
                processer.shareByRoom(shareData, room);
                finish();
            }
        }
    }

    public void shareByContacts(final List<String> accounts) {
        ShareProcesser processer = ShareProcesserFactory.getShareProcesser(shareData.category);
        // Nothing happens when validation fails or the account list is null or empty.
        if (processer.validate(shareData) && null != accounts && !accounts.isEmpty()) {
            StringBuilder tips = new StringBuilder();
            ArrayList<String> list = new ArrayList<String>();
            for (String account : accounts) {
                if (!TextUtils.isEmpty(account)) {
                    // Entries are "account:display"; the account goes to the list and the display
                    // part to the tip, e.g. "abc:Alice" adds "abc" and "Alice,". Without a colon
                    // the account is used for both; an entry of only ":" splits to nothing and is
                    // skipped; parts after the second are ignored.
                    String[] split = account.split(":");
                    if (split.length > 1) {
                        list.add(split[0]);
                        tips.append(split[1]).append(",");
                    } else if (split.length == 1) {
                        list.add(split[0]);
                        tips.append(split[0]).append(",");
                    }
                }
            }

            if (tips.length() > 0) {
                // Drops the trailing comma, so "Alice,Bob," becomes "Alice,Bob".
                tips.deleteCharAt(tips.length() - 1);
            }

            if (processer.needShowDialog()) {
                showShareDialog(tips.toString(), processer, null, null, list);
            } else {
                processer.shareByContact(shareData, list);
                finish();
            }
        }
    }

    private void showShareDialog(String name, final ShareProcesser processer, final ConversationEntity conv, final RoomEntity room, final List<String> accounts) {
        boolean isShareImage = false;
        // The third argument to showSentToDialog is false when the payload type equals
        // MessageType.TEXT_PLAIN's value, and true for any other type.
        if (MessageType.TEXT_PLAIN.getValue().equals(shareData.type)) {
            isShareImage = true;
        }
        Utils.showSentToDialog(this, name, !isShareImage, new Utils.ShareInterface() {
            @Override
            public void doshare(final String additionWord) {
                // Each caller passes exactly one non-null target, checked in the order
                // conversation, room, contacts; the activity finishes after sending or cancelling.
                if (conv != null) {
                    processer.shareByConversation(shareData, conv, additionWord);
                } else if (room != null) {
                    processer.shareByRoom(shareData, room, additionWord);
                } else if (accounts != null) {
                    processer.shareByContact(shareData, accounts, additionWord);
                }
                finish();
            }

            @Override
            public void cancel() {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes from the group picker to the contact picker and from the contact picker to the
        // conversation picker; from the conversation picker it closes the activity.
        if (null != groupFragment && !groupFragment.isHidden()) {
            showContactFragment();
        } else if (null != contactFragment && !contactFragment.isHidden()) {
            showConvFragment();
        } else {
            finish();
        }
    }
}
