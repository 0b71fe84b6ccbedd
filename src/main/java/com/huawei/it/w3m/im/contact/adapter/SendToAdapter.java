/*
 * Binds conversations to rows with an avatar and a title, choosing both by conversation type.
 * Single chats use the person default head and show the conversation id when there is no name.
 * Group chats use the group default head and load their image from a URL built from the proxy and
 * the account form of the conversation id. They show a localized placeholder title while the room
 * still has its default name.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.MPUtils;

public class SendToAdapter extends SuperAdapter<ConversationEntity> {

    private Drawable singleDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
    private Drawable mutilDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chatgroup_default_head);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (null == convertView) {
            convertView = View.inflate(W3mApp.getInstance(), R.layout.w3s_sendto_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.w3s_imageview);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.w3s_nametxt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ConversationEntity item = getItem(position);
        String urls = item.conversationIconUrl;
        // Default drawable for the image loader; it stays null for any type other than SINGLE and
        // MULTI.
        Drawable pic = null;
        String chatType = item.conversationType;
        if (chatType.equals(ChatEntity.ChatType.SINGLE)) {
            pic = singleDrawable;
            if (TextUtils.isEmpty(item.conversationName)) {
                viewHolder.nameTextView.setText(item.conversationId);
            } else {
                viewHolder.nameTextView.setText(item.conversationName);
            }
        } else if (chatType.equals(ChatEntity.ChatType.MULTI)) {
            pic = mutilDrawable;
            // For group chats the stored conversationIconUrl is replaced by a service URL keyed on
            // the conversation id in account form.
            urls = MPUtils.getProxy()
                    + "/m/Service/MEAPRESTServlet?service=w3mbm&rest/group/image/conference/"
                    + XmppUtil.format2Account(item.conversationId) + "/120";

            // When isDefaultRoomName judges from the id and the name that the room was never
            // renamed, the unrenamed-group string is shown instead of the raw name.
            if (XmppUtil.isDefaultRoomName(item.conversationId, item.conversationName)) {
                viewHolder.nameTextView.setText(W3mApp.getInstance().getResources().getString(
                        R.string.chat_multi_unrename));
            } else {
                viewHolder.nameTextView.setText(item.conversationName);
            }
        }
        Utils.setImageViewUrlFromBitmap(urls, viewHolder.imageView, pic);
        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView nameTextView;
    }
}
