/*
 * Shows one image full screen from the URL passed in the extra "PUBSUB_DETAIL_IMAGE_URL". Glide
 * loads it with full disk caching, and a fallback drawable is shown while loading and on error; a
 * null or blank URL shows that drawable as the view background without any load. Tapping the image
 * or the title bar's back button closes the screen.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.huawei.it.w3m.im.R;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;

public class ImageURLViewActivity extends MPFragmentActivity implements View.OnClickListener {

    private String imageUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pubsub_details_imageurl_info);

        // initParams must run first, because initView reads the URL it stores.
        initParams();
        initView();
        initTitleBar();
    }

    /**
     * 界面标题栏
     */
    private void initTitleBar() {
        //获取导航条视图对象
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);

        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);//获取导航条中的左上角的按钮组件
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        //显示导航条标题
        TextView mTitle = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitle.setText(R.string.pubsub_detail_imagepage_title);
    }

    public void initParams() {
        imageUrl = getIntent().getStringExtra("PUBSUB_DETAIL_IMAGE_URL");
    }

    public void initView() {
        ImageView imageView = (ImageView) findViewById(R.id.imageViewUrl);
        imageView.setOnClickListener(this);
        // One drawable serves as the placeholder, the error image and the blank-URL fallback.
        int errorResId = R.drawable.mjet_pictures_no;
        // Null, empty and whitespace-only URLs all skip loading.
        boolean bFlag = imageUrl == null || (imageUrl.trim().equals(""));
        if(!bFlag)
        {
            //加载图片
            Glide.with(this)
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(errorResId)
            .error(errorResId)
            .into(imageView);
        }
        else
        {
         //显示默认图片
           imageView.setBackgroundResource(errorResId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // A tap on the image closes the screen, just like the back button.
        case R.id.imageViewUrl:
            finish();
            break;
        default:
            break;
        }
    }
}
