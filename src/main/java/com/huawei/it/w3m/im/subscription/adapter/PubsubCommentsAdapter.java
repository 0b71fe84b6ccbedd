/*
 * Binds comment entities to rows of a shared list-item layout and recycles each row through a view
 * holder. Each row shows the user name, a head image, a formatted time and the content with faces
 * converted. The head image comes from the comment's own address, or else from an address built
 * from the employee number, with one preloaded drawable as the fallback. The list given to
 * setItems is kept as the adapter's data and getItems hands that list back.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.MPListAdapter;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubCommentEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Comments on a news item: the author's head and name, the time and the text (with faces).
 */
public class PubsubCommentsAdapter extends MPListAdapter<PubsubCommentEntity> {

    /**
     * Loaded once in the constructor and shared by every row as the placeholder and fallback for
     * the head image.
     */
    private final Drawable defaultHead;

    public PubsubCommentsAdapter(Context context) {
        // Starts with an empty list, so the adapter can be bound before any call to setItems.
        super(context, new ArrayList<PubsubCommentEntity>());
        defaultHead = context.getResources().getDrawable(R.drawable.chat_default_head);
    }

    /**
     * Keeps the given list itself (callers add to it through getItems) and redraws.
     */
    @Override
    public void setItems(List<PubsubCommentEntity> items) {
        // A null argument is replaced by a new empty list instead of being passed on.
        super.setItems(items == null ? new ArrayList<PubsubCommentEntity>() : items);
        notifyDataSetChanged();
    }

    public List<PubsubCommentEntity> getItems() {
        return getListItems();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its four views are looked up only once; the holder is stored
        // in the tag so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_list_search_msgs_item, parent, false);
            holder = new ViewHolder();
            holder.head = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.name = (TextView) convertView.findViewById(R.id.tv_sender);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The cast is needed because getItem returns Object.
        PubsubCommentEntity comment = (PubsubCommentEntity) getItem(position);
        holder.name.setText(comment.userName);
        // When the comment carries no address of its own, the address is derived from the employee
        // number, with the argument 1 passed as it stands.
        String headUrl = TextUtils.isEmpty(comment.url) ? ContactEntity.getUserIconUrl(comment.employeeNumber, 1)
                : comment.url;
        Utils.setImageViewUrlFromBitmap(headUrl, holder.head, defaultHead);
        // A date of zero or less sets an empty string, so a recycled row never keeps the previous
        // comment's time; otherwise the milliseconds are formatted in the device locale.
        holder.time.setText(comment.date > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(comment.date)) : "");
        // Null content becomes an empty string, so the face conversion always receives a string
        // and recycled rows are cleared.
        String content = comment.content == null ? "" : comment.content;
        holder.content.setText(FaceConversionUtil.getInstace().getExpressionString(getContext(), content));
        return convertView;
    }

    private static class ViewHolder {
        ImageView head;
        TextView name;
        TextView time;
        TextView content;
    }
}
