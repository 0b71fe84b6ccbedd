/*
 * Shows a full-screen, focusable popup for deleting a contact, built once in the constructor and
 * centred over the parent view by showPopupWindow. Cancel and a tap on the background dismiss it,
 * while the delete button only hands the click to the registered listener and leaves the window
 * open.
 */
package com.huawei.it.w3m.im.contact.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.huawei.it.w3m.im.R;

public class ContactDeletePopupWindow {

    public interface DeleteClickListener {
        public void onDelete(View v);
    }

    private View mParent;
    private Context mContext;
    private PopupWindow popupWindow;
    private DeleteClickListener deleteClickListener;

    public ContactDeletePopupWindow(Context context, View parent) {
        this.mParent = parent;
        this.mContext = context;
        initView();
    }

    /**
     * A null listener is ignored, so once set a listener cannot be cleared here.
     */
    public void setItemClickListener(DeleteClickListener deleteClickListener) {
        if (deleteClickListener != null) {
            this.deleteClickListener = deleteClickListener;
        }
    }

    /**
     * Works again after a dismissal, since the window object is kept.
     */
    public void showPopupWindow() {
        if (popupWindow != null) {
            popupWindow.showAtLocation(this.mParent, Gravity.CENTER, 0, 0);
        }
    }

    private void initView() {
        RelativeLayout popupWindowView = (RelativeLayout) View.inflate(mContext, R.layout.w3s_contact_delete_popupwindow,
                null);
        popupWindowView.setContentDescription("ContactDeletePopupWindow");
        // MATCH_PARENT both ways makes the window cover the screen so its root view receives taps
        // around the dialog; the last argument makes it focusable.
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Gives the window a background drawable with no bitmap, which draws nothing.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.mContext.getResources(), (Bitmap) null));
        popupWindow.setAnimationStyle(R.style.w3m_hotline_popWindow_anim_style);

        Button cancleButton = (Button) popupWindowView.findViewById(R.id.cancel_button);
        Button deleteButton = (Button) popupWindowView.findViewById(R.id.delete_button);
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                popupWindow.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Clicks before a listener is registered do nothing.
                if (deleteClickListener != null) {
                    deleteClickListener.onDelete(paramView);
                }
            }
        });
        // The root fills the window, so any tap not taken by a child view closes the popup.
        popupWindowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                popupWindow.dismiss();
            }
        });
    }
}
