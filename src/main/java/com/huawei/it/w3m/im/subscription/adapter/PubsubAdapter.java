/*
 * Binds a list of public accounts ordered by sort letter, showing each account's name and icon, a
 * letter header on the first row of each letter group, and a divider chosen by the next row. The
 * adapter holds the list it is given by reference, and setDatas clears and refills that same list,
 * so the caller's list changes too. getPositionForSection lets an index bar jump to the first row
 * of a letter.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.mobile.core.utility.StringUtils;

import java.util.List;

/**
 * 公共号的adapter
 *
 */
public class PubsubAdapter extends BaseAdapter {

    private Drawable defaultImage;

    private List<PubsubEntity> pubsubVOs;


    public PubsubAdapter(Context context, List<PubsubEntity> items) {
        defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);
        this.pubsubVOs = items;
    }

    public void setDatas(List<PubsubEntity> items) {
        pubsubVOs.clear();
        pubsubVOs.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Bind time is measured and logged for every row that has an entity.
        long t1 = System.currentTimeMillis();
        View view = getConvertView(convertView);

        String previousStr = null;
        String nextStr = null;

        if (position - 1 < 0) {
            previousStr = null;
        } else {
            // The sort letters of the neighbouring rows decide the header and the divider; null
            // stands for the list edges.
            previousStr = getItem(position - 1).getSortLetterName();
        }

        if (position + 1 >= getCount()) {
            nextStr = null;
        } else {
            nextStr = getItem(position + 1).getSortLetterName();
        }

        PubsubEntity pubsubVO = getItem(position);
        if (null != pubsubVO) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.pubsubName.setText(pubsubVO.getPubsubName());
            Utils.setImageViewUrlFromBitmap(pubsubVO.iconUrl, viewHolder.imageView, defaultImage);

            // The header shows only when the letter differs from the one above. For letters A, A,
            // B, rows 0 and 2 show "A" and "B" and row 1 hides its header; row 0 gets the short
            // line because row 1 shares its letter, row 1 gets no line, and the last row gets the
            // long line.
            if (null != pubsubVO.getSortLetterName() && !pubsubVO.getSortLetterName().equals(previousStr)) {
                viewHolder.sectionView.setText(pubsubVO.getSortLetterName());
                viewHolder.sectionView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sectionView.setVisibility(View.GONE);
            }

            // The long line is reset on every bind because a recycled row may still show it.
            viewHolder.lineLong.setVisibility(View.GONE);
            if(position + 1 ==getCount()){
                viewHolder.lineShort.setVisibility(View.GONE);
                viewHolder.lineLong.setVisibility(View.VISIBLE);
            }
            else if(null != pubsubVO.getSortLetterName() && pubsubVO.getSortLetterName().equals(nextStr)){
                viewHolder.lineShort.setVisibility(View.VISIBLE);
            }else{
                viewHolder.lineShort.setVisibility(View.GONE);
            }
            // Clears any click handler the header may carry from an earlier bind.
            viewHolder.sectionView.setClickable(false);
            viewHolder.sectionView.setOnClickListener(null);
            long t2 = System.currentTimeMillis();
            Log.i("xyz-PubsubAdapter:", "" + (t2 - t1));
        }
        return view;
    }

    private View getConvertView(View convertView) {
        if (convertView == null) {
            // Rows are inflated with the application context and no parent; the holder is attached
            // here once, and later binds read it back from the tag.
            convertView = View.inflate(W3mApp.getInstance(), R.layout.w3s_pubsub_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.pubsubName = (TextView) convertView.findViewById(R.id.w3s_pubsub_name);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.w3s_pubsub_imageview);
            viewHolder.sectionView = (TextView) convertView.findViewById(R.id.indextTextView);
            viewHolder.lineShort = convertView.findViewById(R.id.line_short);
            viewHolder.lineLong = convertView.findViewById(R.id.line_long);
            convertView.setTag(viewHolder);
        }
        return convertView;
    }


    /**
     * The type View holder.
     */
    static class ViewHolder {
        /**
         * The Image view.
         */
        ImageView imageView;
        /**
         * The pubsub name.
         */
        TextView pubsubName;
        /**
         * The Section view.
         */
        TextView sectionView;

        /**
         * 短分割线
         */
        View lineShort;

        /**
         * 长分割线
         */
        View lineLong;
    }

    @Override
    public int getCount() {
        return pubsubVOs.size();
    }

    @Override
    public PubsubEntity getItem(int position) {
        return pubsubVOs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * 返回首个分类字母包含section的条目位置，找不到时返回-1
     */
    public int getPositionForSection(final String section) {
        // Matching uses contains rather than equality, so the section "B" returns the first row
        // whose sort letter includes "B". Rows with empty letters are skipped, and -1 is returned
        // when nothing matches or there is no list.
        if (StringUtils.isEmptyOrNull(section) || pubsubVOs == null) {
            return -1;
        }

        final int sz = pubsubVOs.size();
        for (int i = 0; i < sz; i++) {
            final PubsubEntity contact = pubsubVOs.get(i);
            if (StringUtils.isEmptyOrNull(contact.getSortLetterName()))
                continue;

            if (contact.getSortLetterName().contains(section))
                return i;
        }

        return -1;
    }

}
