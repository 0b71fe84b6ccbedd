/*
 * Fills a list of MyDynamicEntity rows. Each row shows an author name and a circular avatar,
 * either an icon or the comment text, either a title text or a picture, a source label and a
 * relative time. getConvertView inflates a row once and stores a ViewHolder as its tag, and
 * getView then fills it; getTimeAgo turns the entry time into a relative label. setData and
 * clearData replace the backing list in place and notify the view.
 */
package com.huawei.it.w3m.im.chat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.MyDynamicEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyDynamicAdapter extends BaseAdapter {
    /**
     * An android.resource URI for the default head drawable, so Glide can load it through the same
     * pipeline with the circle crop.
     */
    private final String defaultAnonymityId = "android.resource://com.huawei.it.w3m.im/" + R.drawable.chat_default_head;
    private Context mContext;
    private List<MyDynamicEntity> myDynamicEntities = new ArrayList<>();
    /**
     * Loaded once per adapter from the application's resources and reused as the avatar
     * placeholder and error image.
     */
    private Drawable defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);


    public MyDynamicAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(List<MyDynamicEntity> list) {
        // A null list is ignored and leaves the current rows in place; clearData is the way to
        // empty the list.
        if (list != null) {
            myDynamicEntities.clear();
            myDynamicEntities.addAll(list);
            this.notifyDataSetChanged();
        }
    }


    public void clearData() {
        myDynamicEntities.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return myDynamicEntities != null ? myDynamicEntities.size() : 0;
    }

    @Override
    public MyDynamicEntity getItem(int position) {
        return myDynamicEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = getConvertView(view);
        MyDynamicEntity entity = getItem(i);
        if (entity != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            //点赞状态
            if (mContext.getString(R.string.my_dynamic_support).equals(entity.comment)) {
                holder.favourNormal.setVisibility(View.VISIBLE);
                holder.myContent.setVisibility(View.GONE);
            } else {
                holder.favourNormal.setVisibility(View.GONE);
                holder.myContent.setVisibility(View.VISIBLE);
                holder.myContent.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, entity.comment));
            }

            //获取头像
            String url  =ContactEntity.getUserIconUrl(entity.userEmployeeId, 1);
            BitmapPool glidePool = Glide.get(mContext).getBitmapPool();
            // An empty w3 account marks an anonymous entry, and a localized anonymous label and
            // the default head, cropped to a circle, take the place of the user's name and avatar.
            if (TextUtils.isEmpty(entity.userW3Account)) {
                //匿名用户
                holder.myName.setText(mContext.getString(R.string.my_dynamic_anonymous));
                Glide.with(mContext).load(defaultAnonymityId).bitmapTransform(new CropCircleTransformation(glidePool)).into(holder.icon);
            } else {
                if (LanguageUtil.isChinese()) {
                    // The name for the current language is used when present. An empty value, or
                    // the literal text null, falls back to the account. Otherwise the shown name
                    // is that name, a space, and sender.
                    if (TextUtils.isEmpty(entity.userNameCn) || "null".equals(entity.userNameCn)) {
                        holder.myName.setText(entity.userW3Account);
                    } else {
                        holder.myName.setText(entity.userNameCn + " " + entity.sender);
                    }
                } else {
                    if (TextUtils.isEmpty(entity.userNameEn) || "null".equals(entity.userNameEn)) {
                        holder.myName.setText(entity.userW3Account);
                    } else {
                        holder.myName.setText(entity.userNameEn + " " + entity.sender);
                    }
                }
                Glide.with(mContext)
                    .load(url)
                    .bitmapTransform(new CropCircleTransformation(glidePool))
                    .placeholder(defaultDrawable)
                    .error(defaultDrawable)
                    .into(holder.icon);
            }

            //根据评论类型展示评论或者截图内容
            if ("1".equals(entity.commentType) && !TextUtils.isEmpty(entity.title)) {
                holder.imgContent.setVisibility(View.GONE);
                holder.plainText.setVisibility(View.VISIBLE);
                holder.plainText.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, entity.title));
            } else {
                holder.imgContent.setVisibility(View.VISIBLE);
                holder.plainText.setVisibility(View.GONE);
                Glide.with(mContext).load(entity.pictureUrl).into(holder.imgContent);
            }
            // entity.time is read as milliseconds since the epoch.
            getTimeAgo(new Date(Long.valueOf(entity.time)), holder.timeTv);
            //评论来源
            holder.myFromText.setText(String.format(mContext.getString(R.string.my_dynamic_from), mContext.getString(R.string.phpto_hand)));

        }
        return view;
    }

    //显示相对时间：刚刚、几分钟前、几小时前、昨天、几天前，更早则显示月-日
    private void getTimeAgo(java.util.Date createdtime, TextView tv) {
        if (createdtime != null) {
            Calendar createdTimeCal = Calendar.getInstance();
            createdTimeCal.setTime(createdtime);
            long createtimeInMillis = createdTimeCal.getTimeInMillis();
            long nowtimeInMillis = System.currentTimeMillis();
            // Integer division cuts the elapsed time down at each step. Example: 30 hours gives
            // timeAgoMin 1800, tempMin 30 and timeAgoDay 1, so the label is yesterday; 59 seconds
            // gives 0 minutes and the just label.
            int timeAgoMin = (int) ((nowtimeInMillis - createtimeInMillis) / 60 / 1000);
            int tempMin = timeAgoMin / 60;
            int timeAgoDay = tempMin / 24;
            // A creation time in the future gives a negative difference and also lands here.
            if (timeAgoMin < 1) {
                tv.setText(mContext.getResources().getString(R.string.my_dynamic_just));
            } else if (timeAgoMin >= 1 && timeAgoMin < 60) {
                tv.setText(timeAgoMin + " " + mContext.getResources().getString(R.string.my_dynamic_minutes_ago));
            } else if (tempMin >= 1 && tempMin < 24) {
                tv.setText(tempMin + " " + mContext.getResources().getString(R.string.my_dynamic_hours_ago));
            } else if (timeAgoDay >= 1 && timeAgoDay < 2) {
                tv.setText(mContext.getResources().getString(R.string.my_dynamic_yesterday));
            } else if (timeAgoDay >= 2 && timeAgoDay <= 7) {
                tv.setText(timeAgoDay + " " + mContext.getResources().getString(R.string.my_dynamic_days_ago));
            } else {
                Calendar toDateCal = Calendar.getInstance();
                toDateCal.setTime(createdtime);
                // Calendar.MONTH is zero-based, hence the + 1. Both operands are ints and are
                // added before the string concatenation, so March 5 shows as 3-5.
                tv.setText(toDateCal.get(Calendar.MONTH) + 1 + "-" + toDateCal.get(Calendar.DATE));
            }

        }
    }


    /**
     * Inflates the row only when there is no view to recycle, and stores its ViewHolder as the
     * tag, which getView relies on being present.
     */
    private View getConvertView(View convertView) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.my_dynamic_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.ll = (RelativeLayout) convertView.findViewById(R.id.my_dynamic_list_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.my_list_icon);
            holder.imgContent = (ImageView) convertView.findViewById(R.id.my_image_icon);
            holder.favourNormal = (ImageView) convertView.findViewById(R.id.favour_normal);
            holder.myName = (TextView) convertView.findViewById(R.id.my_list_name);
            holder.timeTv = (TextView) convertView.findViewById(R.id.my_list_date);
            holder.myContent = (TextView) convertView.findViewById(R.id.my_list_content);
            holder.myFromText = (TextView) convertView.findViewById(R.id.my_from);
            holder.plainText = (TextView) convertView.findViewById(R.id.plain_text);
            convertView.setTag(holder);
        }
        return convertView;
    }

    public class ViewHolder {
        RelativeLayout ll;
        ImageView icon;
        ImageView imgContent;
        ImageView favourNormal;
        TextView timeTv;
        TextView myName;
        TextView myContent;
        TextView myFromText;
        TextView plainText;
    }
}
