/*
 * A placeholder view made of an image and a text line, inflated into this RelativeLayout. The XML
 * constructors then apply the W3sEmptyView attributes: background image, text, size and colour.
 * The plain constructor keeps the layout's defaults. Later changes go through the setters or
 * through the exposed child views.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

public class W3EmptyView extends RelativeLayout
{
    /** 默认的字体大小(单位sp) */
    private static final int DEFAULT_TEXTSIZE = 15;
    
    private TextView textView = null;// 显示内容
    
    private ImageView imageView = null;// 显示图片
    
    /**
     * 构造函数。
     * @param context
     *                 Context
     */
    public W3EmptyView(Context context)
    {
        // No attributes are read here, so the text keeps whatever the layout file sets.
        super(context);
        initW3EmptyView(context);
    }
    
    /**
     * 构造函数。
     * @param context
     *                 Context
     * @param attrs
     *                 AttributeSet
     */
    public W3EmptyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initW3EmptyView(context);
        initFromAttributes(context, attrs);
    }
    
    /**
     * 构造函数。
     * @param context
     *                  Context
     * @param attrs
     *                  AttributeSet
     * @param defStyle
     *                  int
     */
    public W3EmptyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initW3EmptyView(context);
        initFromAttributes(context, attrs);
    }
    
    /**
     * 解析W3EmptyView 的属性设置。
     * @param context
     *                  Context
     * @param attrs
     *                  AttributeSet
     */
    private void initFromAttributes(Context context, AttributeSet attrs)
    {
        // Attributes are read by index, following the order given in the comment below.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.W3sEmptyView);
        if (ta != null)
        {
            // 属性下标: 0 背景图片, 1 文字, 2 字体大小, 3 文字颜色
            ColorStateList colors = ta.getColorStateList(3);
            // Without a colour attribute the text is black.
            colors = colors == null ? ColorStateList.valueOf(Color.BLACK) : colors;
            textView.setTextColor(colors);
            // If size is set, getDimensionPixelSize returns pixels and the unit is PX. If it is
            // absent, the default 15 comes back and is applied as sp. For example, 20dp on a
            // density-2 screen becomes 40 px, while no attribute gives 15 sp.
            int textSize = ta.getDimensionPixelSize(2, DEFAULT_TEXTSIZE);
            textView.setTextSize(ta.hasValue(2) ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP, textSize);
            // The drawable goes onto the ImageView's background, not its image source. This is
            // also what both setEmptyBackground overloads do.
            Drawable background = ta.getDrawable(0);
            if (background != null)
            {
                imageView.setBackgroundDrawable(background);
            }
            CharSequence contentCs = ta.getText(1);
            if (contentCs != null)
            {
                textView.setText(contentCs);
            }
            // Recycling returns the TypedArray for reuse, so it must come after all the reads.
            ta.recycle();
        }
    }
    
    /**
     * 初始化W3EmptyView的布局和实例。
     * @param context 
     *                  Context
     */
    private void initW3EmptyView(Context context)
    {
        // Passing this as the root attaches the inflated children to this view, so findViewById
        // finds them here. This must run before initFromAttributes, which uses both fields.
        LayoutInflater.from(context).inflate(R.layout.w3s_emptyview_layout, this);
        imageView = (ImageView)findViewById(R.id.w3s_empty_img);
        textView = (TextView)findViewById(R.id.w3s_empty_content);
    }
    
    /**
     * 获取显示图片的ImageView。
     * @return
     *          ImageView
     */
    public ImageView getImageView()
    {
        return imageView;
    }
    
    /**
     * 获取显示文字的TextView。
     * @return
     *          TextView
     */
    public TextView getTextView()
    {
        return textView;
    }
    
    /**
     * 设置背景图片ID。
     * @param id
     *            int
     */
    public void setEmptyBackground(int id)
    {
        imageView.setBackgroundResource(id);
    }
    
    /**
     * 设置背景图片。
     * @param id
     *            Drawable
     */
    
    public void setEmptyBackground(Drawable id)
    {
        imageView.setBackgroundDrawable(id);
    }
    
    /**
     * 设置显示的文字。
     * @param emptyLable
     *                  String
     */
    public void setEmptyContent(String emptyLable)
    {
        textView.setText(emptyLable);
    }
    
}
