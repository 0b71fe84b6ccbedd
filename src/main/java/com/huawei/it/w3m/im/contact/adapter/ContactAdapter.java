/*
 * Binds contacts to rows of a letter-indexed list. Each row shows a letter heading only when its
 * sortLetterName differs from the previous row's. It shows a short divider when the next row has
 * the same letter, and the last row shows a long line, so getView looks at both neighbours.
 * Avatars load through Glide as circle crops with a default head as placeholder and error image.
 * getPositionForSection maps a letter to the first matching row for jumping to a section.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.utility.StringUtils;

public class ContactAdapter extends SuperAdapter<ContactEntity> {
    /**
     * Loaded once per adapter and shared by every row as placeholder and error image.
     */
    Drawable defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getConvertView(convertView, parent);
        String preLetter;
        // With no previous item preLetter is null, so the first row always gets a heading when its
        // letter is non-empty.
        if (position - 1 < 0) {
            //第一项没有上一项
            preLetter = null;
        } else {
            // A failing lookup or cast counts as no neighbour, so the heading is shown rather than
            // the bind failing.
            try {
                preLetter = ((ContactEntity)getItem(position - 1)).sortLetterName;
            } catch (Exception e) {
                preLetter = null;
            }
        }

        String nextletter; //下一个字母
        // The last row has no next item, and null here means no short divider.
        if (position + 1 >= getCount()) {
            //下一个index越界，设为null
            nextletter = null;
        } else {
            try {
                nextletter = ((ContactEntity)getItem(position + 1)).sortLetterName;
            } catch (Exception e) {
                nextletter = null;
            }
        }

        final ContactEntity vo = ((ContactEntity)getItem(position));

        if (vo != null) {
            ViewHolder viewHolder = (ViewHolder)view.getTag();

            //当前项的第一个字母
            if (!TextUtils.isEmpty(vo.sortLetterName) && !vo.sortLetterName.equals(preLetter)) {
                viewHolder.indexTxt.setText(vo.sortLetterName);
                viewHolder.indexTxt.setVisibility(View.VISIBLE);
            } else {
                viewHolder.indexTxt.setVisibility(View.GONE);
            }

            // lineA is reset on every bind because row views are reused; only the last row turns
            // it back on.
            viewHolder.lineA.setVisibility(View.GONE);
            //如果不是最后一项，当前项字母和下一项字母相同则显示间隔线，否则隐藏
            if (position + 1 == getCount()) { //最后一项隐藏间隔线，显示长线条
                viewHolder.line.setVisibility(View.GONE);
                viewHolder.lineA.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(vo.sortLetterName) && vo.sortLetterName.equals(nextletter)) {
                viewHolder.line.setVisibility(View.VISIBLE);
            } else {
                viewHolder.line.setVisibility(View.GONE);
            }
            setImageViewUrlFromBitmap(vo.iconUrl, viewHolder.imageView, defaultDrawable);

            viewHolder.indexTxt.setClickable(false);
            viewHolder.indexTxt.setOnClickListener(null);
            viewHolder.nameTxt.setText(vo.fullName);
            viewHolder.departmentTxt.setText(vo.primaryAndLastdeptname);
        }
        return view;
    }

    public static void setImageViewUrlFromBitmap(String avatarUrl, ImageView imageView, Drawable defaultDrawable) {
        BitmapPool glidePool = Glide.get(W3mApp.getInstance()).getBitmapPool();

        // Glide is tied to the application context, and the circle crop draws its bitmaps from
        // Glide's shared pool.
        Glide.with(W3mApp.getInstance())
                .load(avatarUrl)
                .bitmapTransform(new CropCircleTransformation(glidePool))
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .into(imageView);
    }

    /**
     * <创建或复用联系人View>
     * @return 联系人View
     */
    private View getConvertView(View convertView, ViewGroup parent) {
        View convert = convertView;
        if (convert == null) {
            // Inflating against the parent without attaching gives the row the list's layout
            // params; the holder is built only for new views and reused through the tag.
            convert = LayoutInflater.from(W3mApp.getInstance()).inflate(R.layout.contact_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.indexTxt = (TextView)convert.findViewById(R.id.indextTextView);
            viewHolder.imageView = (ImageView)convert.findViewById(R.id.imageView);
            viewHolder.nameTxt = (TextView)convert.findViewById(R.id.nameTextView);
            viewHolder.departmentTxt = (TextView)convert.findViewById(R.id.departmentTextView);
            viewHolder.line = convert.findViewById(R.id.line);
            viewHolder.lineA = convert.findViewById(R.id.lineA);

            convert.setTag(viewHolder);
        }
        return convert;
    }

    /**
     * Returns the index of the first contact whose sortLetterName contains str, or -1 for an empty
     * or null str, no data or no match; with letters A, B, B, searching B gives 1.
     */
    public int getPositionForSection(String str) {
        if (StringUtils.isEmptyOrNull(str) || mDatas == null) {
            return -1;
        }
        for (int i = 0; i < mDatas.size(); i++) {
            ContactEntity contactVO = (ContactEntity)mDatas.get(i);
            if (!StringUtils.isEmptyOrNull(contactVO.sortLetterName) && contactVO.sortLetterName.contains(str)) {
                return i;
            }
        }
        return -1;
    }

    class ViewHolder {
        public TextView indexTxt;

        public ImageView imageView;

        public TextView nameTxt;

        public TextView departmentTxt;

        public View line;

        public View lineA;
    }
}
