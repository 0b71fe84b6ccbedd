/*
 * Shows a popup menu whose content is a vertical layout drawn as a white rounded panel. Each
 * addItem call appends one row to that layout: a text row with an optional 24dp icon on its left
 * and a grey pressed background. Tapping a row dismisses the popup, then passes the row's item to
 * whatever listener is set at that moment, so the listener may be set before or after rows are
 * added. showNewPopUp measures the finished layout to place the menu under its anchor, so all rows
 * should be added before it is called.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The drop-down menu of a title bar's "more" button: one row per W3SPopupMenuItem (icon and title).
 * Tapping a row closes the menu and reports the item.
 */
public class W3SPopupMenu extends PopupWindow {

    public interface ItemClickListener {
        void onItemClick(W3SPopupMenuItem item);
    }

    private final Context context;

    private final LinearLayout itemsLayout;

    private ItemClickListener itemClickListener;

    public W3SPopupMenu(Context context) {
        super(context);
        this.context = context;
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFFFFFFFF);
        panel.setStroke(dp(1), 0xFFCCCCCC);
        panel.setCornerRadius(dp(4));
        itemsLayout.setBackgroundDrawable(panel);
        setContentView(itemsLayout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus and outside touch, together with the transparent window background set below, let
        // a tap outside the menu or the back key close it; the visible panel is drawn by
        // itemsLayout, not by the window.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void addItem(final W3SPopupMenuItem item) {
        TextView row = new TextView(context);
        row.setText(item.mTitle);
        row.setTextColor(0xFF333333);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinWidth(dp(150));
        row.setMinHeight(dp(44));
        row.setPadding(dp(14), 0, dp(18), 0);
        // A row without a drawable shows its title alone, with no icon gap.
        if (item.mDrawable != null) {
            int side = dp(24);
            // setCompoundDrawables draws a drawable within its own bounds, so the bounds must be
            // set first or the icon has zero size; this sets them on the item's own drawable
            // object.
            item.mDrawable.setBounds(0, 0, side, side);
            row.setCompoundDrawables(item.mDrawable, null, null, null);
            row.setCompoundDrawablePadding(dp(10));
        }
        StateListDrawable background = new StateListDrawable();
        // The empty state set matches every state, so it must be added after the pressed state;
        // added first, it would hide the pressed colour.
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFFE3E3E3));
        background.addState(new int[0], new ColorDrawable(0x00000000));
        row.setBackgroundDrawable(background);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes before the listener runs, so the listener may open another
                // window or screen without this menu staying on top.
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        });
        itemsLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Drops the menu below the anchor, its right edge on the anchor's right edge.
     */
    public void showNewPopUp(View anchor) {
        itemsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With unspecified specs the layout takes its natural width, at least 150dp. Example:
        // anchor 120 px, menu 400 px, density 2 (dp(4) = 8): xoff = 120 - 400 - 8 = -288, so the
        // menu's right edge sits 8 px inside the anchor's right edge.
        int xoff = anchor.getWidth() - itemsLayout.getMeasuredWidth() - dp(4);
        showAsDropDown(anchor, xoff, 0);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 1.5, dp(1) = (int) 2.0 = 2 and dp(4) = (int) 6.5
        // = 6.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
