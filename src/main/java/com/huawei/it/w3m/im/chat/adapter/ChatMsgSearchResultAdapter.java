/*
 * getView fills one recycled row from the parent adapter's item at that position. The sender
 * account is normalised once and used for three things: the own-message check, the contact lookup
 * and the head image. The send time and the content are made null-safe before they are formatted.
 */
package com.huawei.it.w3m.im.chat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.subscription.adapter.PubMsgSearchResultAdapter;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.DateUtils;

import java.util.Date;

/**
 * Results of a text search in one chat: the rows and data of PubMsgSearchResultAdapter (same
 * layout, same list), each row showing the sender's head and name, day of sending and the text with its faces.
 */
public class ChatMsgSearchResultAdapter extends PubMsgSearchResultAdapter {
    /**
     * Kept for inflating rows and reading strings, since getView needs it after construction.
     */
    private Context mContext;

    private class Holder {
        TextView tvName;
        TextView tvContent;
        TextView tvSendDate;
        ImageView ivHead;
    }

    /**
     * Loaded once per adapter from the application's resources and shown as the head until an
     * image is set.
     */
    private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);

    public ChatMsgSearchResultAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Only a freshly inflated row looks up its views; a recycled row reuses the Holder stored
        // in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_list_search_msgs_item, parent, false);
            holder = new Holder();
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvSendDate = (TextView) convertView.findViewById(R.id.tv_time);
            holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_sender);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        MsgEntity msg = getItem(position);
        // Normalised once, so the own-message test and the contact lookup see the same account
        // form.
        String sender = XmppUtil.format2Account(msg.msgSender);
        String sendName;
        if (Utils.isMeSend(sender)) {
            sendName = mContext.getString(R.string.pub_msg_search_my_msg);
        } else {
            ContactEntity contact = ContactDBHelper.getInstance().findByAccount(sender);
            // Falls back to the raw account when the contact is missing or has an empty name.
            sendName = contact != null && !TextUtils.isEmpty(contact.name) ? contact.name : sender;
        }
        holder.tvName.setText(sendName);
        Utils.setImageViewUrl(ContactEntity.getUserIconUrl(XmppUtil.format2EmployeeId(sender), 1), holder.ivHead,
                defaultImage);
        long time;
        // Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
        // one catch covers both cases.
        try {
            time = Long.parseLong(msg.msgSendTime);
        } catch (NumberFormatException e) {
            // A bad time becomes 0, which is the epoch, and the row then shows that day instead of
            // failing.
            time = 0;
        }
        holder.tvSendDate.setText(DateUtils.date2String(new Date(time), "yyyy/MM/dd"));
        // Null content becomes "", so the face conversion always gets a string.
        String content = msg.msgContent == null ? "" : msg.msgContent;
        holder.tvContent.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, content));
        return convertView;
    }
}
