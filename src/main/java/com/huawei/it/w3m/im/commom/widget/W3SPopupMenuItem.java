/*
 * A value object for one popup menu entry: its title resolved from a string resource when built,
 * its title id, and an optional drawable. Equality and hashing use only mTitleId. Two items with
 * the same title id therefore count as the same item, whatever their text or drawable.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * pop menu item
 */
public class W3SPopupMenuItem
{
    /**
     *  标题
     */
    public CharSequence mTitle;
    /**
     *  标题id
     */
    public int mTitleId;
    /**
     *  图片
     */
    public Drawable mDrawable;
    
    /**
     * 构造方法
     * @param context Context
     * @param titleId int
     * @param resId int
     */
    public W3SPopupMenuItem(Context context, int titleId, int resId) 
    {
        mTitleId = titleId;
        // getString drops any styling. The other constructor uses getText, which keeps styled
        // spans, and leaves mDrawable null.
        mTitle = context.getResources().getString(titleId);
        mDrawable = context.getResources().getDrawable(resId);
        
    }
    
    /**
     * 构造方法
     * @param context Context
     * @param titleId int
     */
    public W3SPopupMenuItem(Context context, int titleId) 
    {
        mTitleId = titleId;
        mTitle = context.getResources().getText(titleId);
    }
    
    @Override
    public int hashCode() 
    {
        // The result is 31 + mTitleId; for example, id 5 hashes to 36.
        final int prime = 31;
        int result = 1;
        result = prime * result + mTitleId;
        return result;
    }

    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Comparing exact classes keeps instances of a subclass unequal to this class, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        W3SPopupMenuItem other = (W3SPopupMenuItem)obj;
        if (mTitleId != other.mTitleId)
        {
            return false;
        }
        return true;
    }
    
}
