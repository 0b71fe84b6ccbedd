/*
 * Lists hotlines, each row with a name, a shortened description and a round logo loaded by Glide.
 * getView inflates a row only when none is recycled, gets the holder through getHolder and fills
 * it from mDatas. A fallback logo is built once from a local resource and reused as both
 * placeholder and error image for every row.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.CircleDrawable;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;

import java.util.List;

/**
 * 公众号列表适配器
 */
public class HotlineAdapter extends SuperAdapter<HotlineEntity>
{
    /**
     * Built lazily on the first bound row and then shared by all rows.
     */
    private Drawable failedDrawable;
    
    /**
     * 传入主要数据的list，由于只有entity集合，重写getview方法，父类无法使用
     */
    public HotlineAdapter(List<HotlineEntity> list)
    {
        super(list);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            // Inflated without a parent, so layout params come only from the layout itself.
            view = View.inflate(W3mApp.getInstance(), R.layout.w3s_hotline_item, null);
        }
        ViewHolder viewHolder = getHolder(view);
        HotlineEntity hotlineVO = mDatas.get(position);
        if (null != hotlineVO)
        {
            viewHolder.hotlineName.setText(hotlineVO.hotlineName);
            String hotlineDescription = hotlineVO.hotlineDescription;
            if (!TextUtils.isEmpty(hotlineDescription))
            {
                // Text longer than 60 characters is cut to its first 55. For example, 70
                // characters shows 55, while exactly 60 characters shows all 60.
                int length = hotlineDescription.length() > 60 ? 55 : hotlineDescription.length();
                viewHolder.hotlineDescription.setText(hotlineDescription.substring(0, length));
            }
            else
            {
                viewHolder.hotlineDescription.setText("");
            }
            if (failedDrawable == null)
            {
                int resId = R.drawable.w3s_hotline;
                Bitmap bitmap =
                    BitmapFactory.decodeResource(W3mApp.getInstance().getResources(),
                        resId);
                // The circle size is taken from the logo view's layout width in the first bound
                // row and reused for every later row.
                int defaultPicSize = viewHolder.logoImageView.getLayoutParams().width;
                failedDrawable = new CircleDrawable(bitmap, defaultPicSize);
            }
            BitmapPool glidePool = Glide.get(W3mApp.getInstance()).getBitmapPool();
            Glide.with(W3mApp.getInstance()).load(hotlineVO.hotlineIconUrl)
                .bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(failedDrawable)
                .error((failedDrawable)).into(viewHolder.logoImageView);
        }
        return view;
    }
    
    /**
     * Creates and tags a holder only when the view has none, so recycled views skip the
     * findViewById lookups.
     */
    public ViewHolder getHolder(View convertView)
    {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null)
        {
            holder = new ViewHolder();
            holder.hotlineDescription = (TextView) convertView.findViewById(R.id.description);
            holder.hotlineName = (TextView) convertView.findViewById(R.id.nameTextView);
            holder.logoImageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        }
        return holder;
    }
    
    /**
     * viewholder类
     */
    static class ViewHolder
    {
        ImageView logoImageView;
        
        TextView hotlineName;
        
        TextView hotlineDescription;
    }
    
}
