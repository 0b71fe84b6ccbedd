/*
 * getView binds each ConversationEntity into a recycled ViewHolder. It sets the background by pin
 * state, the name, the preview with faces, then the time and the badge, and finally the icon. A
 * throwaway LastMsgEntity per row only formats the time and the unread text. setIcon picks the
 * icon source from the conversation type and always sets something, so a recycled row never keeps
 * the previous row's image.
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
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.LastMsgEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.adapter.SuperAdapter;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.MPUtils;

/**
 * Rows of the conversation list: icon, name, last message (with faces), its time and the unread
 * badge; pinned conversations are set off by their background. Time and badge texts follow
 * LastMsgEntity's rules.
 */
public class LastMsgAdapter extends SuperAdapter<ConversationEntity> {

    private final Context mContext;

    /**
     * Each placeholder is loaded once in the constructor and shared by every row of its
     * conversation type.
     */
    private final Drawable singleHead;

    private final Drawable groupHead;

    private final Drawable pubsubHead;

    private final Drawable recommendHead;

    public LastMsgAdapter(Context context) {
        mContext = context;
        singleHead = context.getResources().getDrawable(R.drawable.chat_default_head);
        groupHead = context.getResources().getDrawable(R.drawable.chatgroup_default_head);
        pubsubHead = context.getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);
        recommendHead = context.getResources().getDrawable(R.drawable.w3s_pubsub);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.unread = (TextView) convertView.findViewById(R.id.chat_list_item_unread);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ConversationEntity item = getItem(position);
        // The background is set in both cases on every bind, because a recycled row may still
        // carry the previous row's pinned background.
        convertView.setBackgroundResource(item.isTop ? R.color.w3_page_bg : R.drawable.w3_row_bg);
        holder.name.setText(item.conversationName);
        String content = item.conversationContent == null ? "" : item.conversationContent;
        holder.content.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, content));

        // A new LastMsgEntity per row, used only as a formatter for the time and the badge.
        LastMsgEntity summary = new LastMsgEntity();
        long time = parseTime(item.conversationTime);
        summary.setTime(time);
        // A missing or unparsable time (0) leaves the label blank; otherwise the Chinese or the
        // other format is chosen by the current language.
        holder.time.setText(time <= 0 ? "" : (LanguageUtil.isChinese() ? summary.getTimeCHStr() : summary.getTimeStr()));
        summary.updateUnreadNum(item.unreadCount);
        String unread = summary.getUnreadNumStr();
        holder.unread.setText(unread);
        // The badge is hidden whenever the formatted unread text is empty, for example when there
        // is nothing unread.
        holder.unread.setVisibility(TextUtils.isEmpty(unread) ? View.GONE : View.VISIBLE);

        setIcon(holder.icon, item);
        return convertView;
    }

    private void setIcon(ImageView icon, ConversationEntity item) {
        String chatType = item.conversationType;
        // The constant is on the left of equals, so a null type matches no branch and falls
        // through to the single-chat icon.
        if (ChatEntity.ChatType.MULTI.equals(chatType)) {
            // Group icons are served by the gateway by room account, at size 120.
            String url = MPUtils.getProxy()
                    + "/m/Service/MEAPRESTServlet?service=w3mbm&rest/group/image/conference/"
                    + XmppUtil.format2Account(item.conversationId) + "/120";
            Utils.setImageViewUrlFromBitmap(url, icon, groupHead);
        } else if (ChatEntity.ChatType.PUBSUB.equals(chatType)) {
            Utils.setImageViewUrlFromBitmap(item.conversationIconUrl, icon, pubsubHead);
        } else if (ChatEntity.ChatType.PUBSUB_RECOMMEND.equals(chatType)) {
            // No address: the request shows the placeholder and replaces any earlier load of a recycled row.
            Utils.setImageViewUrlFromBitmap(null, icon, recommendHead);
        } else {
            // A stored icon address wins; otherwise one is built from the employee id derived from
            // the conversation id.
            String url = TextUtils.isEmpty(item.conversationIconUrl)
                    ? ContactEntity.getUserIconUrl(XmppUtil.format2EmployeeId(item.conversationId), 1)
                    : item.conversationIconUrl;
            Utils.setImageViewUrlFromBitmap(url, icon, singleHead);
        }
    }

    /**
     * Null, "" or "abc" all give 0, and "1500" gives 1500; callers treat 0 and below as no time.
     */
    private static long parseTime(String time) {
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Caches the row's views in the row's tag so recycling skips findViewById.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView unread;
        TextView name;
        TextView content;
        TextView time;
    }
}
