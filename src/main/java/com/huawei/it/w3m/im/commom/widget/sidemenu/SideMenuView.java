/*
 * Builds a list-based side menu inside a PopupWindow. The constructor inflates a layout and keeps
 * its inner linear layout as the menu body. It then finds the list and the header button, hides
 * the button, and wraps the body in a focusable popup of the given width and height. The base
 * class shows and dismisses the popup. The setters here forward to the list or the body, and the
 * geometry getters report the body's position and size. Several setters ignore null or
 * out-of-range arguments instead of passing them on.
 */
package com.huawei.it.w3m.im.commom.widget.sidemenu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.huawei.it.w3m.im.R;

/**
 * Description: side menu with a list and an optional header button<br>
 */
public class SideMenuView extends SideMenuBaseView {
    private View mainView;
    private ListView listView;
    private Button btn_allfliter;

    /**
     * <br> class constructor
     *
     * @param context <br>
     * @param width <br>
     * @param height <br>
     */
    public SideMenuView(Context context, int width, int height) {
        super(context);
        mainView = View.inflate(context, R.layout.w3_widget_bluepage_main_filter_list, null);
        // The reassignment drops the inflated root. From here on mainView is the inner layout, so
        // the popup content, the back-key and touch listeners, the background setters and the
        // geometry getters all act on that inner view.
        mainView = mainView.findViewById(R.id.bluepage_main_fliter_linlayout);
        this.listView = (ListView) mainView.findViewById(R.id.bluepage_main_filter_list);
        btn_allfliter = (Button) mainView.findViewById(R.id.bluepage_main_fliter_btn_all);
        // The header button starts hidden; setHeaderShow makes it visible again, while
        // setBtnheaderBg and getBtnheader work on it either way.
        btn_allfliter.setVisibility(View.GONE);
        // The last argument makes the popup focusable from creation, which lets its content
        // receive key events such as the back key handled below.
        this.popupWindow = new PopupWindow(mainView, width, height, true);
        mainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retValue = false;
                // Back dismisses the popup and consumes the event by returning true; every other
                // key returns false so its default handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    retValue = true;
                }
                return retValue;
            }
        });
    }

    /**
    * setAnimstions
    *
    * @param animstions <br>
    */
    public void setAnimtions(int animstions) {
        popupWindow.setAnimationStyle(animstions);
    }

    /**
    *
    * btn_header
    *
    * @param resid <br>
    */
    public void setBtnheaderBg(int resid) {
        btn_allfliter.setBackgroundResource(resid);
    }

    /**
    *
    * get btn_header
    *
    * @return <br>
    */
    public Button getBtnheader() {
        return btn_allfliter;
    }

    /**
     * @return <br>
     */
    public ListView getListView() {
        return listView;
    }

    /**
    *
    * btn_header view show
    *
    * @param isShow <br>
    */
    public void setHeaderShow(boolean isShow) {
        if (isShow) {
            btn_allfliter.setVisibility(View.VISIBLE);
        } else {
            btn_allfliter.setVisibility(View.GONE);
        }

    }

    /**
     * Description: select the child at the position and set its background<br>
     *
     * @param position <br>
     * @param selector <br>
     */
    public void setChildBackgroud(int position, Drawable selector) {
        // The position must lie within the adapter's item count and the selector must be non-null,
        // otherwise nothing changes.
        if (position >= 0 && position < listView.getCount() && listView != null && selector != null) {
            // getChildAt indexes only the rows currently on screen, so the adapter position is
            // shifted by the first visible position: position 12 with first visible 10 gives child
            // 2. A row scrolled off screen yields null and is left alone.
            View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (view != null) {
                listView.setSelection(position);
                listView.setItemChecked(position, true);
                view.setBackgroundDrawable(selector);
            }
        }
    }

    /**
     * @param selector <br>
     */
    public void setSelector(Drawable selector) {
        if (selector != null && listView != null) {
            listView.setSelector(selector);
        }
    }

    /**
     * @param drawable <br>
     */
    public void setDivider(Drawable drawable) {
        if (listView != null) {
            listView.setDivider(drawable);
        }
        
    }
    
    /**
     * @param height <br>
     */
    public void setDividerHeight(int height) {
        if (listView != null) {
            listView.setDividerHeight(height);
        }
    }

    /**
     * A null listener is ignored, so this cannot clear a listener set earlier; the same holds for
     * the touch listener, adapter and background drawable setters below.
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        if (listView != null && clickListener != null) {
            listView.setOnItemClickListener(clickListener);
        }
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        if (mainView != null && touchListener != null) {
            mainView.setOnTouchListener(touchListener);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null && listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Positions below zero or at or beyond the item count are dropped without error.
     */
    @Override
    public void setSelection(int position) {
        if (listView != null && position >= 0 && position < listView.getCount()) {
            listView.setSelection(position);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (background != null && mainView != null) {
            mainView.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundResource(int id) {
        if (mainView != null) {
            mainView.setBackgroundResource(id);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (mainView != null) {
            mainView.setBackgroundColor(color);
        }
    }

    /**
     * Like the other getters below, this reads the inner layout's values, which are 0 before the
     * popup has been laid out.
     */
    @Override
    public int getTop() {
        return mainView.getTop();
    }

    @Override
    public int getBottom() {
        return mainView.getBottom();
    }

    @Override
    public int getLeft() {
        return mainView.getLeft();
    }

    @Override
    public int getRight() {
        return mainView.getRight();
    }

    /**
     * Fills the caller's array with the body's screen coordinates, so the array must hold at least
     * two ints.
     */
    @Override
    public void getLocationOnScreen(int[] i) {
        mainView.getLocationOnScreen(i);
    }

    @Override
    public void getGlobalVisibleRect(Rect r) {
        mainView.getGlobalVisibleRect(r);
    }

    @Override
    public int getHeight() {
        return mainView.getHeight();
    }

    @Override
    public int getWidth() {
        return mainView.getWidth();
    }

    /**
     * There is no null check, so passing null replaces any listener set before.
     */
    @Override
    public void setOnDissmissListener(PopupWindow.OnDismissListener dismissListener) {
        popupWindow.setOnDismissListener(dismissListener);
    }
}
