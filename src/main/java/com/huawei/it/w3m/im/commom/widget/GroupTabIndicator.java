package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

/**
 * The tab bar of face groups under the face pager: one icon per group, the current page's group
 * highlighted; a tap jumps to the group's first page. It is the pager's page-change listener and
 * passes every change on to the child indicator (the pager keeps a single listener).
 */
public class GroupTabIndicator extends FacePagerIndicator {
    private int[] groupResIds;

    private int[] groupItems;

    private int[] groupIndexes;

    public GroupTabIndicator(Context context) {
        this(context, null);
    }

    public GroupTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * groupResIds: tab icon of each group (0 for a group that has no pages); groupItems: first pager
     * page of each group; groupIndexes: group of each pager page.
     */
    public void setGroupData(int[] groupResIds, int[] groupItems, int[] groupIndexes) {
        this.groupResIds = groupResIds;
        this.groupItems = groupItems;
        this.groupIndexes = groupIndexes;
        notifyDataSetChanged();
    }

    /** The child indicator hears the pager's changes through this one (the pager keeps a single listener). */
    public void setChildIndicator(ChildPageIndicator childIndicator) {
        setOnPageChangeListener(childIndicator);
    }

    @Override
    public void notifyDataSetChanged() {
        removeAllViews();
        if (groupResIds == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (56 * density);
        int padding = (int) (6 * density);
        for (int i = 0; i < groupResIds.length; i++) {
            if (groupResIds[i] == 0) {
                continue;
            }
            final int group = i;
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(groupResIds[i]);
            tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab.setPadding(padding, padding, padding, padding);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(0xFFDDDDDD));
            background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFFEEEEEE));
            background.addState(new int[0], new ColorDrawable(0xFFFFFFFF));
            tab.setBackgroundDrawable(background);
            tab.setTag(group);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null && groupItems != null && group < groupItems.length) {
                        viewPager.setCurrentItem(groupItems[group], false);
                    }
                }
            });
            LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            addView(tab, lp);
        }
        if (viewPager != null) {
            showPage(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void showPage(int page) {
        int group = (groupIndexes != null && page >= 0 && page < groupIndexes.length) ? groupIndexes[page] : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(Integer.valueOf(group).equals(tab.getTag()));
        }
    }
}
