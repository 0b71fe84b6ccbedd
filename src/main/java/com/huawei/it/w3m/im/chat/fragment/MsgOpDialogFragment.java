/*
 * Shows a context menu for a long-pressed chat message and carries out the chosen action.
 * builderDialog picks a label array from the message type and send state and stores it in the
 * shared stringArray field, which the list adapter and the click listener both read by position. A
 * click is dispatched by comparing the chosen label with the localized strings for copy, forward,
 * resend, delete and email, so resource labels must equal those strings for an action to run.
 * Delete and resend tag the message and broadcast it through the message observer controller,
 * while forward and email share start the forwarding screen with extras.
 */
package com.huawei.it.w3m.im.chat.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.commom.voice.Common;
import com.huawei.it.w3m.im.commom.voice.VoicePlay;
import com.huawei.it.w3m.im.commom.widget.W3ContextMenuDialog;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class description: 消息操作弹层，包括：复制、转发、重发、删除、邮件分享
 */
public class MsgOpDialogFragment {
    /**
     * Used for resources, starting activities and inflating views, and as the source of the
     * clipboard service.
     */
    private Context context;

    /**
     * Labels currently shown in the menu; replaced on each builderDialog call and indexed by
     * position in both the adapter and the click listener, so the two see the same order.
     */
    private String[] stringArray;

    private ClipboardManager mClipboardManager;

    /**
     * Most recently built menu; replaced on each builderDialog call and created empty by getDialog
     * if none exists yet.
     */
    private W3ContextMenuDialog dialog;

    /**
     * 传递上下文信息
     * @param context
     */
    public MsgOpDialogFragment(Context context) {
        super();
        this.context = context;
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * 拷贝
     */
    @SuppressLint("NewApi")
    private void doCopy(MsgEntity msg) {
        // The raw msgContent string is placed on the clipboard as plain text; "Simple text" is
        // only the clip's description label.
        mClipboardManager.setPrimaryClip(ClipData.newPlainText("Simple text", msg.msgContent));
    }

    /**
     * 删除
     */
    private void doDelete(MsgEntity msg) {
        // 如果删除的是正在播放语音的item,则终止播放
        MsgEntity lastAudioPlayMsg = VoicePlay.getInstance(Common.getVoiceType()).getLastMsg();
        // Matching is by packetId, so a different MsgEntity object for the same message still
        // stops playback; the last played message's packetId must not be null here.
        if (lastAudioPlayMsg != null && lastAudioPlayMsg.packetId.equals(msg.packetId)) {
            VoicePlay.getInstance(Common.getVoiceType()).stop();
        }

        // The removal itself is left to registered observers, which act on the DELETE_MSG handler
        // type carried by the message.
        msg.handlerMsgType = MsgObservable.HandlerMsgType.DELETE_MSG;
        MsgObserveControll.getInstance().notifyChange(msg);
    }

    /**
     * 重发
     */
    private void doResend(MsgEntity msg) {
        // Same broadcast path as delete but tagged RESEND_MSG; the actual resend is done by
        // whichever observer handles that type.
        msg.handlerMsgType = MsgObservable.HandlerMsgType.RESEND_MSG;
        MsgObserveControll.getInstance().notifyChange(msg);
    }

    /**
     * 转发
     */
    private void doTransmit(MsgEntity msg) {
        Intent intent = new Intent(context, TransmitActivity.class);

        // Category 1 marks a plain forward; the email share path starts the same activity with
        // category 2.
        intent.putExtra("category", 1);
        intent.putExtra("msgType", msg.msgType);
        intent.putExtra("msgContent", msg.msgContent);

        //文件的路径不一样,转发需要用
        if (MessageType.FILE_IMAGE.getValue().equals(msg.msgType)) {
            intent.putExtra("option", msg.msgDocId);
        }
        context.startActivity(intent);
    }

    /**
     * 邮件分享
     * 
     */
    private void doEmailShare(MsgEntity msg) {
        doEmaiShareServer(msg);
    }

    /**
     * 邮件分享websever端方式
     * @param msg
     */
    private void doEmaiShareServer(MsgEntity msg) {// 要根据类型取参数
        // Builds an email share request from a message whose content is JSON; fields start as
        // empty strings so an unmatched type or a failed extraction still yields a data object,
        // just with empty values.
        String type = msg.msgType;
        String email_type = null;
        String title = "";
        String des = "";
        String imagePath = "";
        String link = "";
        String types = "";

        String jsons = msg.msgContent;

        String from = "";
        JSONObject json = null;
        // A parse failure is only logged, leaving json null for the per-type steps below.
        try {
            json = new JSONObject(jsons);

            // The source category name is read only when the content has a "pubsubInfo" key, and
            // then from the separate "src" object; otherwise "from" stays empty unless the
            // rich/news branch sets it.
            if (json.has("pubsubInfo")) {
                JSONObject pubinfo = json.getJSONObject("src");
                if (pubinfo != null) {
                    if (pubinfo.has("srcCateName")) {
                        from = pubinfo.getString("srcCateName");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Audio and video use identical extraction: media and picture URLs are URL-decoded as
        // UTF-8 (for example "a%20b" becomes "a b"), title and "desc" are read as is; optString
        // gives "" for missing keys, and any failure is swallowed, leaving the remaining fields at
        // their defaults.
        if (MessageType.NEWS_AUDIO.getValue().equals(type)) {
            types = "pub_audio";
            // Email type "1" marks shares described by the JSON data object built below; rich/news
            // uses "2" and sends an item id instead.
            email_type = "1";
            try {
                link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8");// 语言链接
                title = json.optString("Title");// 标题
                imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");// 图片链接
                des = json.optString("desc");
            } catch (Exception e) {
            }
        }
        else if (MessageType.NEWS_VIDEO.getValue().equals(type)) {
            types = "pub_video";
            email_type = "1";
            try {
                link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8");// 视频链接
                title = json.optString("Title");// 标题
                imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");// 图片链接
                des = json.optString("desc");
            } catch (Exception e) {
            }
        }
        else if ("pub/news".equals(type)) {
            // Only the first article's "item" object is read, so later articles are ignored; here
            // the link comes from PicLink rather than a media URL.
            types = "pub_news";
            email_type = "1";
            try {
                JSONArray jsonarray = json.getJSONArray("Articles");// 获得整个article的状态
                JSONObject items = jsonarray.getJSONObject(0).getJSONObject("item");// 获得图文式的状态数组
                title = items.optString("Title");// 标题
                des = items.optString("Description");
                link = URLDecoder.decode(items.optString("PicLink"), "utf-8");
                imagePath = URLDecoder.decode(items.optString("PicUrl"), "utf-8");// 图片链接
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(context, TransmitActivity.class);

        // Category 2 tells the forwarding screen this is an email share.
        intent.putExtra("category", 2);
        JSONObject data = new JSONObject();
        // For rich/news the payload is the first article's itemId rather than JSON, and "from" is
        // replaced by srcCateNameCN; if a key is missing the exception is logged, emailMsgData is
        // never put, yet type "2" is still sent.
        if ("rich/news".equals(type)) {
            email_type = "2";
            try {
                JSONArray jsonarray = json.getJSONArray("Articles");// 获得整个article的状态
                JSONObject items = jsonarray.getJSONObject(0);// 获得图文式的状态根节点

                from = json.getJSONObject("src").getString("srcCateNameCN");
                intent.putExtra("emailMsgData", items.optString("itemId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // All other types, including ones no branch matched, send the JSON object with
            // whatever was filled; for an unmatched type every field is empty and email_type stays
            // null.
            try {
                data.put("title", title);
                data.put("des", des);
                data.put("imagePath", imagePath);
                data.put("link", link);
                data.put("type", types);// 多媒体类型
                intent.putExtra("emailMsgData", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // email_type can be null here for unmatched types, and is then put as a null string extra.
        intent.putExtra("emailMsgType", email_type);
        intent.putExtra("emailFrom", from);

        context.startActivity(intent);
    }

    /**
     * 邮件分享app端方式
     * @param msg
     */
    private void doEmailShareApp(MsgEntity msg) {
        // Alternative email share that passes URL, title and type as separate extras instead of a
        // JSON payload; getString throws on a missing key, so a failed branch keeps the empty
        // defaults.
        String type = msg.msgType;
        String url = "";
        String title = "";
        String email_type = null;

        String jsons = msg.msgContent;
        JSONObject json = null;
        try {
            json = new JSONObject(jsons);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (MessageType.NEWS_AUDIO.getValue().equals(type)) {
            email_type = "1";
            try {
                url = json.getString("MediaUrl");
                title = json.getString("Title");
            } catch (Exception e) {
            }
        }
        else if (MessageType.NEWS_VIDEO.getValue().equals(type)) {
            email_type = "1";
            try {
                url = json.getString("MediaUrl");
                title = json.getString("Title");
            } catch (Exception e) {
            }
        }
        else if ("pub/news".equals(type)) {
            email_type = "1";
            try {
                // Only the first article's "item" is used; its PicLink serves as the shared URL.
                JSONObject jsonarray = json.getJSONArray("Articles").getJSONObject(0);
                JSONObject items = jsonarray.getJSONObject("item");
                url = items.getString("PicLink");

                title = items.getString("Title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if ("rich/news".equals(type)) {
            email_type = "2";
            try {
                JSONObject jsonarray = json.getJSONArray("Articles").getJSONObject(0);
                JSONObject items = jsonarray.getJSONObject("item");
                url = items.getString("PicLink");

                title = items.getString("Title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (MessageType.NEWS_DOCUMENT.getValue().equals(type)) {
            email_type = "2";
            try {
                url = json.getString("MediaUrl");
                title = json.getString("Title");
            } catch (Exception e) {
            }
        }
        Intent intent = new Intent(context, TransmitActivity.class);
        // These extra keys contain spaces; the receiving screen must read these exact strings.
        intent.putExtra("is share by email", true);
        intent.putExtra("pub message url", url);
        intent.putExtra("pub message title", title);
        intent.putExtra("email share type", email_type);

        context.startActivity(intent);
    }

    /**
     * 发送失败时根据消息类型获取StringArray
     * @param msgType
     * @param resources
     */
    private void getStringArrayByFail(String msgType, Resources resources) {
        // Failed messages get resend labels: card-like types (cards, to-dos, images, voice,
        // documents) get the card resend set, public-account news types their own set, and the
        // rest the general set; VCARD_HOTLINE is absent here, so a failed hotline card gets the
        // general resend labels.
        if (MessageType.VCARD_USER.getValue().equals(msgType)
                || MessageType.TODO.getValue().equals(msgType)
                || MessageType.VCARD_PUBSUBNODE.getValue().equals(msgType)
                || MessageType.NEWS_IMAGE.getValue().equals(msgType)
                || MessageType.FILE_IMAGE.getValue().equals(msgType)
                || MessageType.AUDIO_OGG.getValue().equals(msgType)
                || MessageType.NEWS_DOCUMENT.getValue().equals(msgType)) {
            stringArray = resources.getStringArray(R.array.chat_msg_resend_card_op_labels);
        }
        else if (MessageType.NEWS_AUDIO.getValue().equals(msgType)
                || MessageType.NEWS_VIDEO.getValue().equals(msgType)
                || "pub/news".equals(msgType) || "rich/news".equals(msgType)) {
            stringArray = resources.getStringArray(R.array.w3s_resend_im_pub_option);
        }
        else {
            stringArray = resources.getStringArray(R.array.chat_msg_resend_op_labels);
        }
    }

    /**
     * 默认状态
     * @param msgType
     * @param resources
     * @param content
     */
    private void getStringArrayByDefault(String msgType, Resources resources, String content) {
        // Same grouping as for failed messages but with the non-resend label sets, and
        // VCARD_HOTLINE counts as a card here.
        if (MessageType.VCARD_USER.getValue().equals(msgType)
                || MessageType.TODO.getValue().equals(msgType)
                || MessageType.VCARD_PUBSUBNODE.getValue().equals(msgType)
                || MessageType.NEWS_IMAGE.getValue().equals(msgType)
                || MessageType.FILE_IMAGE.getValue().equals(msgType)
                || MessageType.AUDIO_OGG.getValue().equals(msgType)
                || MessageType.NEWS_DOCUMENT.getValue().equals(msgType)
                || MessageType.VCARD_HOTLINE.getValue().equals(msgType)) {

            stringArray = resources.getStringArray(R.array.chat_msg_card_op_labels);
        }
        else if (MessageType.NEWS_AUDIO.getValue().equals(msgType)
                || MessageType.NEWS_VIDEO.getValue().equals(msgType)
                || "pub/news".equals(msgType) || "rich/news".equals(msgType)) {
            stringArray = resources.getStringArray(R.array.w3s_im_pub_option);
        }
        else {
            stringArray = resources.getStringArray(R.array.chat_msg_op_labels);

            if (MessageType.TEXT_PLAIN.getValue().equals(msgType)) {
                // A non-empty result means the text is an animated face; the card label set then
                // replaces the general one.
                String animated = FaceConversionUtil.getInstace().isAnimatedFace(content);
                // 如果是动画表情则去掉复制操作
                if (!TextUtils.isEmpty(animated)) {
                    stringArray = resources.getStringArray(R.array.chat_msg_card_op_labels);
                }
            }
        }
    }

    private void builderDialog(final MsgEntity msg) {
        // Localized labels are resolved first because the click handler compares the selected
        // label with these exact strings.
        Resources resources = context.getResources();
        final String copy = resources.getString(R.string.w3s_copy);
        final String transmit = resources.getString(R.string.w3s_transmit);
        final String retransmission = resources.getString(R.string.w3s_retransmission);
        final String email = resources.getString(R.string.share_email);
        final String delete = resources.getString(R.string.delete);
        // Send state is compared by enum name, so msgSendState must hold names such as "FAIL"; any
        // other value, including SENDING, takes the default labels.
        if (State.SendState.FAIL.name().equals(msg.msgSendState)) {
            getStringArrayByFail(msg.msgType, resources);
        }
        else {
            getStringArrayByDefault(msg.msgType, resources, msg.msgContent);
        }

        // Image files override the type-based choice: while sending only delete is offered, after
        // success forward and delete, and in any other state the earlier array stands; msgType and
        // msgSendState must be non-null since equals is called on them.
        if (msg.msgType.equals(MessageType.FILE_IMAGE.getValue())) {
            if (msg.msgSendState.equals(State.SendState.SENDING.name())) {
                stringArray = new String[] { delete };
            }
            else if (msg.msgSendState.equals(State.SendState.SUCCEED.name())) {
                stringArray = new String[] { transmit, delete };
            }
        }

        // A new dialog is built on each long press; the previous instance is not reused.
        dialog = new W3ContextMenuDialog(context);
        dialog.setItems(stringArray);

        ListView msgContextMenu = (ListView) View.inflate(context, R.layout.msg_context_menu, null);
        // Each row shows the label at its position in stringArray, reusing convertView when one is
        // passed; item ids and item objects are not used.
        msgContextMenu.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.msg_context_menu_item,
                            null);
                }
                else {
                    view = convertView;
                }

                TextView item = (TextView) view.findViewById(R.id.msg_context_menu_item);
                item.setText(stringArray[position]);

                return view;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return stringArray.length;
            }
        });

        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A label matching none of the five action strings performs nothing, and the
                // dialog is still dismissed.
                String todo = stringArray[position];
                if (todo.equals(copy)) {
                    doCopy(msg);
                }
                else if (todo.equals(transmit)) {
                    doTransmit(msg);
                }
                else if (todo.equals(retransmission)) {
                    doResend(msg);
                }
                else if (todo.equals(delete)) {
                    doDelete(msg);
                }
                else if (todo.equals(email)) {
                    doEmailShare(msg);
                }
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 长按消息气泡的操作
     * @param msg
     */
    public void onCreateDialog(final MsgEntity msg) {
        builderDialog(msg);
    }

    /**
     * Returns the last built dialog, or creates an empty one if builderDialog has not run, so
     * callers never receive null.
     */
    public W3ContextMenuDialog getDialog() {
        if (dialog == null) {
            dialog = new W3ContextMenuDialog(context);
        }
        return dialog;
    }
}
