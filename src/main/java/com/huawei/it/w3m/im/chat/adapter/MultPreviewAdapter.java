/*
 * Pages full-width images for a swipeable preview, one page per entry in pathList. Each page is a
 * plain ImageView built on demand in instantiateItem and removed in destroyItem. Paths containing
 * http are loaded directly with Glide, and the others are wrapped in an EDMUrl with the token URL.
 * If a long-click callback was set before a page was built, it reports that page's position.
 */
package com.huawei.it.w3m.im.chat.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.edm.EDMUrl;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.RLContant;
import com.huawei.it.w3m.im.commom.util.Utils;

import java.util.ArrayList;

public class MultPreviewAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> pathList;
    private onLongClick click;

    public MultPreviewAdapter(Context context, ArrayList<String> pathList) {
        this.context = context;
        this.pathList = pathList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages.
        return pathList != null ? pathList.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = imageFactory(pathList.get(position));
        container.addView(imageView, 0);
        // The listener is attached only when the page is created, so setOnLongClick must be called
        // before pages are instantiated for it to affect them.
        if (click != null) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    click.doLongClick(position);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
        return imageView;
    }

    private ImageView imageFactory(String path) {
        ImageView imageView = new ImageView(context);
        // 设置图片贴边
        imageView.setLayoutParams(new ViewGroup.LayoutParams(Utils.getScreenWidth(context),
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Any path with the substring http anywhere in it takes the direct branch; every other
        // path is wrapped in an EDMUrl together with RLContant.TOKEN_URL.
        if (path.contains("http")) {
            Glide.with(context)
                .load(path)
                .placeholder(R.drawable.no_picture_default)
                .error(R.drawable.w3_preview_faild)
                .into(imageView);
        } else {
            // 获取token
            EDMUrl edmUrl = new EDMUrl(RLContant.TOKEN_URL,path);
            Glide.with(context).load(edmUrl).placeholder(R.drawable.no_picture_default).error(R.drawable.w3_preview_faild)
                    .into(imageView);
        }
        imageView.setClickable(false);
        return imageView;
    }

    public void setOnLongClick(onLongClick click) {
        this.click = click;
    }

    public interface onLongClick {
        public void doLongClick(int position);
    }

    public interface onLoadFailedListen {
        public void onFailed(int position);
    }

    public void setData(ArrayList<String> pathListData) {
        if (pathListData != null) {
            // This copies into the existing list in place, so the list passed to the constructor
            // changes as well. Null input leaves the current pages untouched.
            pathList.clear();
            pathList.addAll(pathListData);
        }
    }
}
