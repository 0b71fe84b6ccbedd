/*
 * Shows a public account's name, round avatar and large QR code, taken from the PubsubEntity
 * passed as the "pub_qr_codes_data" extra. If that entity already has a QR code URL, Glide loads
 * it at once. Otherwise the account details are fetched over HTTP and saved through
 * PubsubDBHelper, and the returned URL is loaded. A single progressDialog field serves both paths
 * and is dismissed when a load ends, when the request fails or returns nothing, and in onDestroy.
 * The pending request is kept in a field so a new fetch or onDestroy can cancel it.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.ui.widget.dialog.IProgressDialog;
import com.huawei.w3.mobile.core.ui.widget.dialog.MPDialogFactory;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * W3 公众号的二维码
 * 
 */
public class W3PubQRCodesActivity extends MPFragmentActivity {

    private ImageView qrCodeImageView;

    /**
     * Latest detail request, kept so it can be cancelled before a new fetch and in onDestroy.
     */
    private GetPubSubDetailRequest updatePubSubOnLineByVersionRequest;

    // 弹出进度条的dialog
    private IProgressDialog progressDialog;

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        // The title bar's left button just closes the screen.
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView mTitle = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitle.setText(R.string.w3s_barcode_qr_code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pub_qr_codes_card_activity);
        initViews();
        initTitleBar();
    }

    private void initViews() {
        // A missing extra leaves only the layout and title; nothing is loaded.
        PubsubEntity pubVo = (PubsubEntity) getIntent().getSerializableExtra("pub_qr_codes_data");
        if (pubVo != null) {
            ImageView codesCardIcon = (ImageView) findViewById(R.id.pub_qr_codes_card_icon);
            TextView codesCardName = (TextView) findViewById(R.id.pub_qr_codes_card_name);
            qrCodeImageView = (ImageView) findViewById(R.id.pub_qr_codes_img);
            codesCardName.setText(pubVo.getPubsubName());
            String nodeIcon = pubVo.iconUrl;
            Drawable defaultResId = W3mApp.getInstance().getResources()
                    .getDrawable(R.drawable.pub_news_details_goto_pub_icon);
            if (!TextUtils.isEmpty(nodeIcon)) {
                try {
                    // The stored URL is percent-decoded first; if decoding throws, the encoded
                    // form is used as is.
                    nodeIcon = URLDecoder.decode(nodeIcon, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The bitmap pool lets the circle crop reuse bitmaps; one drawable serves as both
                // placeholder and error image.
                BitmapPool pool = Glide.get(this).getBitmapPool();
                Glide.with(this)
                        .load(nodeIcon)
                        .bitmapTransform(new CropCircleTransformation(pool))
                        .placeholder(defaultResId)
                        .error(defaultResId)
                        .into(codesCardIcon);
            } else {
                // With no icon URL, the default drawable is set as the view's background instead
                // of being loaded.
                codesCardIcon.setBackgroundResource(R.drawable.pub_news_details_goto_pub_icon);
            }

            String bigCodeUrl = pubVo.qrcodeBigUrl;
            if (!TextUtils.isEmpty(bigCodeUrl)) {
                showQrCodeImage(bigCodeUrl, true);
            } else {
                // No QR code URL on the passed entity, so the account details are fetched by id.
                getOnlienW3PubVo(pubVo.pubsubId);
            }

        }
    }

    /**
     * isShowLocal is true only when the URL came from the intent entity; only then does the load
     * open a dialog, since the network path opened one in getOnlienW3PubVo.
     */
    private void showQrCodeImage(String bigCodeUrl, final boolean isShowLocal) {
        try {
            bigCodeUrl = URLDecoder.decode(bigCodeUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Drawable resId = W3mApp.getInstance().getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);
        Glide.with(this)
                .load(bigCodeUrl)
                .asBitmap()
                .placeholder(resId)
                .error(resId)
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Every end-of-load callback closes the dialog only if one exists and the
                        // activity isn't finishing.
                        if (isShowProgressDialog()) {
                            progressDialog.dismiss();
                        }
                        // Clears any background so only the loaded bitmap shows.
                        qrCodeImageView.setBackgroundResource(0);
                        qrCodeImageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        if (isShowProgressDialog()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (isShowLocal) {
                            showProcessDiaLog();
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (isShowProgressDialog()) {
                            progressDialog.dismiss();
                        }
                    }

                });
    }

    private void getOnlienW3PubVo(String nodeId) {
        showProcessDiaLog();
        // Cancels any earlier request still running before replacing the field with a new one.
        MPHttpManager.cancel(updatePubSubOnLineByVersionRequest);
        updatePubSubOnLineByVersionRequest = new GetPubSubDetailRequest(
                GetPubSubDetailRequest.getSingleRequestParams(nodeId));
        MPHttpManager.asyncRequest(updatePubSubOnLineByVersionRequest, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                // Only the first converted entity is used; an empty or null list just closes the
                // dialog.
                List<PubsubEntity> entityList = Utils.convertObjectListByClass((List) result.getEntity(),
                        PubsubEntity.class);
                if (entityList == null || entityList.size() == 0) {
                    if (isShowProgressDialog()) {
                        progressDialog.dismiss();
                    }
                    return;
                }
                PubsubEntity w3sPubsubVO = entityList.get(0);
                if (w3sPubsubVO != null) {
                    // The fetched account is stored through PubsubDBHelper before its code is
                    // shown.
                    PubsubDBHelper.getInstance().save(w3sPubsubVO);
                    String qrBigImageUrl = w3sPubsubVO.qrcodeBigUrl;
                    if (!TextUtils.isEmpty(qrBigImageUrl)) {
                        // Passes false because this method already opened a dialog before the
                        // request.
                        showQrCodeImage(qrBigImageUrl, false);
                    } else if (isShowProgressDialog()) {
                        progressDialog.dismiss();
                    }
                } else {
                    if (isShowProgressDialog()) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Reports the error through the default error policy bound to this activity.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(
                        W3PubQRCodesActivity.this));
                errorHandler.dealException(request, error);
                if (isShowProgressDialog()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void showProcessDiaLog() {
        // Each call builds a new dialog into the shared field, so later dismiss calls act on the
        // most recent one.
        progressDialog = MPDialogFactory.getInstance().createProgressDialog(this, 12);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        // Back or an outside tap dismisses the dialog; the request or image load carries on.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        if (isShowProgressDialog()) {
            progressDialog.show();
        }
    }

    private boolean isShowProgressDialog() {
        // Every dialog show and dismiss in this class goes through this check: a dialog must exist
        // and the activity must not be finishing.
        return !isFinishing() && progressDialog != null;
    }

    @Override
    protected void onDestroy() {
        // Cancels the detail request before teardown so its callback does not drive this screen.
        MPHttpManager.cancel(updatePubSubOnLineByVersionRequest);
        if (isShowProgressDialog()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

}
