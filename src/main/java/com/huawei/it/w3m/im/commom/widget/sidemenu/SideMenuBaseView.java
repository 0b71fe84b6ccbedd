package com.huawei.it.w3m.im.commom.widget.sidemenu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/**
 * Description: base view for a side menu shown in a PopupWindow <br>
 */
public abstract class SideMenuBaseView {
    /**
     * Subclasses must assign popupWindow before any show, dismiss or isShowing call, because this
     * class never creates it.
     */
    protected Context context;
    protected PopupWindow popupWindow;

    /**
     * <br> class constructor
     *
     * @param context <br>
     */
    public SideMenuBaseView(Context context) {
        this.context = context;
    }

    /**
     * show the PopupWindow in the parent view at the given gravity and offsets
     *
     * @param parent <br>
     * @param gravity <br>
     * @param x <br>
     * @param y <br>
     */
    public void showAsSide(View parent, int gravity, int x, int y) {
        Log.d("CreateList", "showAsDropDown");
        // Focus and outside-touch are set after the window is already showing, so update() is what
        // applies them to the open popup.
        popupWindow.showAtLocation(parent, gravity, x, y);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     * show the PopupWindow in the bottom right corner of the parent view,
     * offset by x and y
     *
     * @param parent <br>
     * @param x <br>
     * @param y <br>
     */
    public void showAsSide(View parent, int x, int y) {
        Log.d("CreateList", "showAsDropDown");
        // With BOTTOM | RIGHT gravity, x and y are offsets inward from the right and bottom edges
        // of the parent's window, not from its top-left.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.RIGHT, x, y);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     *
     * hide 
     *
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     *
     * isShow 
     *
     */
    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public abstract void setOnItemClickListener(AdapterView.OnItemClickListener clickListener);

    public abstract void setOnTouchListener(View.OnTouchListener touchListener);

    public abstract void setAdapter(ListAdapter adapter);

    public abstract void setSelection(int position);

    public abstract void setBackgroundDrawable(Drawable background);

    public abstract void setBackgroundResource(int id);

    public abstract void setBackgroundColor(int color);

    public abstract int getTop();

    public abstract int getBottom();

    public abstract int getLeft();

    public abstract int getRight();

    public abstract void getLocationOnScreen(int[] i);

    public abstract void getGlobalVisibleRect(Rect r);

    public abstract int getHeight();

    public abstract int getWidth();

    public abstract void setOnDissmissListener(PopupWindow.OnDismissListener dismissListener);

}
