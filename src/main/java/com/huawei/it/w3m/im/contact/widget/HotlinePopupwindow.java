/*
 * Shows a full-screen popup listing office phone numbers as buttons and dials the one tapped. One
 * click listener serves every view. A view tagged with a number starts the call through
 * VcardHandler and then dismisses; an untagged view, such as the background and cancel button
 * here, only dismisses. Dismissal drops the window, so an instance can be shown only until it is
 * first closed.
 */
package com.huawei.it.w3m.im.contact.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.contact.handler.VcardHandler;

import java.util.List;

public class HotlinePopupwindow {

    private Context mContext;
    private PopupWindow popupWindow;
    private View mParent;

    public HotlinePopupwindow(Context context, View parent, List<String> officePhones) {
        this.mContext = context;
        this.mParent = parent;
        initView(officePhones);
    }

    private void initView(List<String> phoneNums) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object phoneNum = v.getTag();
                if (phoneNum != null) {
                    gotoCallDial(phoneNum.toString());
                } else {
                    dismissPopuoWindow();
                }
            }
        };

        RelativeLayout popupWindowView = (RelativeLayout) View.inflate(mContext, R.layout.w3s_hotline_popupwindow,
                null);
        popupWindowView.setContentDescription("hotline");
        popupWindowView.setOnClickListener(listener);
        popupWindowView.findViewById(R.id.cancleButton).setOnClickListener(listener);
        ViewGroup phonelistLayout = (ViewGroup) popupWindowView.findViewById(R.id.contact_hotline_phone_container);
        // One button per number, in list order; the number is both label and the tag the listener
        // reads back. The list must not be null; an empty one leaves only the cancel button.
        for (int ii = 1; ii <= phoneNums.size(); ii++) {
            String phoneNum = phoneNums.get(ii - 1);
            Button itemView = (Button) View.inflate(mContext, R.layout.w3s_hotline_popupwindow_item, null);
            itemView.setOnClickListener(listener);
            itemView.setText(phoneNum);
            itemView.setTag(phoneNum);
            phonelistLayout.addView(itemView);
        }
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.mContext.getResources(), (Bitmap) null));
        popupWindow.setAnimationStyle(R.style.w3m_hotline_popWindow_anim_style);
    }

    private void gotoCallDial(String callNumber) {
        // An empty number places no call but still closes the popup.
        if (!TextUtils.isEmpty(callNumber)) {
            VcardHandler.getInstance().call(mContext, callNumber);
        }
        dismissPopuoWindow();
    }

    public void showPopupWindow() {
        if (popupWindow != null) {
            popupWindow.showAtLocation(this.mParent, Gravity.CENTER, 0, 0);
        }
    }

    public void dismissPopuoWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            // After this, show and dismiss do nothing; a new instance is needed to show the list
            // again.
            popupWindow = null;
        }
    }
}
