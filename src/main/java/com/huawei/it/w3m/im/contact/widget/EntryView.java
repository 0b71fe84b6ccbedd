/*
 * Shows one labelled row: a key TextView, a value shown by either a plain TextView or a
 * ContactDetailTextView, and an optional trailing arrow. Construction inflates the row layout
 * first. The constructors given an AttributeSet then read W3SEntryView attributes by index to
 * style key, value and arrow, and to attach an activity-launching click. Setters keep both value
 * views in step, and setValueStyle chooses which one is visible.
 */
package com.huawei.it.w3m.im.contact.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

public class EntryView extends RelativeLayout {

    /**
     * The same codes serve the value view's placement in the row and its text alignment.
     */
    public final static int VALUE_GRAVITY_CENTER = 2;
    private final static int VALUE_GRAVITY_LEFT = 0;
    private final static int VALUE_GRAVITY_RIGHT = 1;

    /**
     * A style equal to this shows the plain value TextView; any other value shows the
     * ContactDetailTextView.
     */
    public static int STYLE_DEFAULT = 0;
    private TextView entryKeyView;
    private TextView entryValueView;
    private ContactDetailTextView entryValueViewDivide;
    private ImageView nextView;
    private Drawable mNextBackground;
    private Context context;
    private int valueStyle = STYLE_DEFAULT;
    /**
     * -1 until the attributes or setValueGravity set it.
     */
    private int valueGravity = -1;
    private int contentGravity = VALUE_GRAVITY_LEFT;
    /**
     * Defaults, applied as sp, when the size attributes are absent.
     */
    private int keyTextSize = 15;
    private int valueTextSize = 15;

    /**
     * Reads no attributes, so the row keeps the layout's own styling and gets no click action.
     */
    public EntryView(Context context) {
        super(context);
        this.context = context;
        initW3SEntryView(context);
    }

    public EntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initW3SEntryView(context);
        initFromAttributes(context, attrs);
    }

    public EntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initW3SEntryView(context);
        initFromAttributes(context, attrs);
    }

    private void initW3SEntryView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.w3s_entry_view_layout, this);
        entryKeyView = (TextView) findViewById(R.id.entry_key);
        entryValueView = (TextView) findViewById(R.id.entry_value);
        entryValueViewDivide = (ContactDetailTextView) findViewById(R.id.entry_value_divide);
        nextView = (ImageView) findViewById(R.id.entry_next);
        // Default arrow, replaced in initNextView when the attributes supply one.
        mNextBackground = getResources().getDrawable(R.drawable.arrow);
    }

    /**
     * initNextView runs after initValueView because it changes the value view's margin; the array
     * is recycled only after every step has read it.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.W3SEntryView);
        if (attributes != null) {
            initKeyView(attributes);
            initValueView(attributes);
            initNextView(attributes);
            initListeners(attributes);
            attributes.recycle();
        }
    }

    private void initListeners(final TypedArray attributes) {
        // Index 0 holds an activity class name; with none, no click listener is attached.
        final CharSequence intentClass = attributes.getText(0);
        if (!TextUtils.isEmpty(intentClass)) {
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Class<?> loadClass;
                    try {
                        // Resolved on every click; a name that does not resolve only prints the
                        // stack trace and the click does nothing.
                        loadClass = context.getClassLoader().loadClass(intentClass.toString());
                        // 创建Intent
                        Intent intent = new Intent(context, loadClass);
                        // 启动Activity
                        context.startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void initValueView(TypedArray attributes) {
        final CharSequence valueStr = attributes.getText(1);
        // Index 16 sets single-line mode on both value views.
        boolean singleLine = attributes.getBoolean(16, false);
        entryValueView.setSingleLine(singleLine);
        entryValueViewDivide.setSingleLine(singleLine);
        ColorStateList valueTextColor = attributes.getColorStateList(2);
        entryValueView.setTextColor(valueTextColor != null ? valueTextColor : ColorStateList.valueOf(Color.BLACK));
        entryValueViewDivide.setTextColor(valueTextColor != null ? valueTextColor : ColorStateList.valueOf(Color.BLACK));
        // A set size comes back in pixels and is applied as px; an absent one leaves 15, applied
        // as sp. Example: 20sp at a scaled density of 2 gives 40 px.
        valueTextSize = attributes.getDimensionPixelSize(3, valueTextSize);
        int valueSizeUnit = attributes.hasValue(3) ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP;
        entryValueView.setTextSize(valueSizeUnit, valueTextSize);
        // ContactDetailTextView.setTextSize takes sp.
        entryValueViewDivide.setTextSize(entryValueView.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
        if (!TextUtils.isEmpty(valueStr)) {
            entryValueView.setText(valueStr);
            entryValueViewDivide.setText(valueStr.toString());
        }

        // Defaults: value on the right of the row, text aligned left, default style.
        valueGravity = attributes.getInt(4, VALUE_GRAVITY_RIGHT);
        setValueGravity(valueGravity);
        contentGravity = attributes.getInt(5, VALUE_GRAVITY_LEFT);
        setValueContentGravity(contentGravity);
        valueStyle = attributes.getInt(6, STYLE_DEFAULT);
        setValueStyle(valueStyle);
    }

    /**
     * Unknown codes keep the current text gravity.
     */
    private void setValueContentGravity(int gravity) {
        contentGravity = gravity;
        switch (gravity) {
            case VALUE_GRAVITY_LEFT:
                entryValueView.setGravity(Gravity.START);
                break;
            case VALUE_GRAVITY_RIGHT:
                entryValueView.setGravity(Gravity.END);
                break;
            case VALUE_GRAVITY_CENTER:
                entryValueView.setGravity(Gravity.CENTER);
                break;
            default:
                break;
        }
    }

    /**
     * addRule adds to the existing rules without clearing those from earlier calls; unknown codes
     * add nothing.
     */
    public void setValueGravity(int gravity) {
        valueGravity = gravity;
        LayoutParams layoutParams = (LayoutParams) entryValueView.getLayoutParams();
        switch (gravity) {
            case VALUE_GRAVITY_LEFT:
                layoutParams.addRule(ALIGN_PARENT_LEFT);
                break;
            case VALUE_GRAVITY_RIGHT:
                layoutParams.addRule(ALIGN_PARENT_RIGHT);
                break;
            case VALUE_GRAVITY_CENTER:
                layoutParams.addRule(CENTER_IN_PARENT);
            default:
                break;
        }
        entryValueView.setLayoutParams(layoutParams);
    }

    private void initKeyView(TypedArray attributes) {
        // Index 12 colour, defaulting to black; index 13 size, handled as for the value.
        ColorStateList keyTextColor = attributes.getColorStateList(12);
        entryKeyView.setTextColor(keyTextColor != null ? keyTextColor : ColorStateList.valueOf(Color.BLACK));
        keyTextSize = attributes.getDimensionPixelSize(13, keyTextSize);
        entryKeyView.setTextSize(attributes.hasValue(13) ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP,
                keyTextSize);

        // Indexes 8 left, 9 top, 10 right, 11 bottom; an absent one is null and leaves that side
        // empty.
        final Drawable mKeyDrawableLeft = attributes.getDrawable(8);
        final Drawable mKeyDrawableRight = attributes.getDrawable(10);
        final Drawable mKeyDrawableTop = attributes.getDrawable(9);
        final Drawable mKeyDrawableBottom = attributes.getDrawable(11);
        entryKeyView.setCompoundDrawablesWithIntrinsicBounds(mKeyDrawableLeft, mKeyDrawableTop, mKeyDrawableRight,
                mKeyDrawableBottom);
        // Index 7 key text; empty leaves the layout's text.
        final CharSequence keyStr = attributes.getText(7);
        if (!TextUtils.isEmpty(keyStr)) {
            entryKeyView.setText(keyStr);
        }
        // 默认width设置为0 ，自动计算宽度，否则用户设置宽度。
        int keyViewWidth = attributes.getDimensionPixelSize(17, 0);
        if (keyViewWidth != 0) {
            LayoutParams layoutParams = (LayoutParams) entryKeyView.getLayoutParams();
            layoutParams.width = keyViewWidth;
        }
    }

    private void initNextView(TypedArray attributes) {
        // Index 15 overrides the arrow drawable and index 14 decides whether it is shown.
        final Drawable nextBackground = attributes.getDrawable(15);
        if (nextBackground != null) {
            mNextBackground = nextBackground;
        }
        nextView.setBackgroundDrawable(mNextBackground);
        boolean hasNext = attributes.getBoolean(14, false);
        if (hasNext) {
            nextView.setVisibility(View.VISIBLE);
        } else {
            nextView.setVisibility(View.GONE);
            // Without the arrow, the value view's right margin grows by the arrow's intrinsic
            // width so values line up with rows showing one; e.g. 10 px plus a 24 px arrow gives
            // 34 px.
            LayoutParams layoutParams = (LayoutParams) entryValueView.getLayoutParams();
            int rightMargin = layoutParams.rightMargin;
            rightMargin += nextView.getBackground().getIntrinsicWidth();
            layoutParams.rightMargin = rightMargin;
            entryValueView.setLayoutParams(layoutParams);
        }
    }

    public TextView getEntryKeyView() {
        return entryKeyView;
    }

    private TextView getEntryValueView() {
        return entryValueView;
    }

    public ImageView getEntryNextView() {
        return nextView;
    }

    public void setKeyText(final String text) {
        if (getEntryKeyView() != null) {
            getEntryKeyView().setText(text);
        }
    }

    /**
     * Splits on ASCII or full-width semicolons and puts each part on its own line: "a；b" becomes
     * "a;\nb". Split drops trailing empty parts, so "a;b;" also gives "a;\nb", while single-part
     * text such as "a；" is shown unchanged. Both value views get the result.
     */
    public void setValueText(String text) {
        if (getEntryValueView() != null) {
            if (!TextUtils.isEmpty(text)) {
                final String content = text.replace("；", ";");
                if (content.contains(";")) {
                    String[] contents = content.split(";");
                    if (contents.length > 1) {
                        text = "";
                        String str = "";
                        for (int i = 0; i < contents.length; i++) {
                            str = contents[i];
                            text += str + ";\n";
                        }
                        // Removes the ";\n" appended after the last part.
                        if (text.length() > 2) {
                            text = text.substring(0, text.length() - 2);
                        }
                    }
                }
            }
            getEntryValueView().setText(text);
            entryValueViewDivide.setText(text);
        }
    }

    /**
     * Reads the plain value view, which setValueText keeps equal to the divided one.
     */
    public String getValueText() {
        return getEntryValueView() != null ? entryValueView.getText().toString() : "";
    }

    public void setNextViewVisibility(int visibility) {
        if (getEntryNextView() != null) {
            getEntryNextView().setVisibility(visibility);
        }
    }

    /**
     * TextView.setTextSize(float) takes sp.
     */
    public void setKeyTextSize(int size) {
        keyTextSize = size;
        if (entryKeyView != null) {
            entryKeyView.setTextSize(keyTextSize);
        }
    }

    /**
     * Both views take sp here, so they stay the same size.
     */
    public void setValueTextSize(int size) {
        valueTextSize = size;
        if (entryValueView != null) {
            entryValueView.setTextSize(valueTextSize);
            entryValueViewDivide.setTextSize(valueTextSize);
        }
    }

    public void setValueStyle(int valueStyle) {
        this.valueStyle = valueStyle;
        Log.i("VcarActivity", "[setValueStyle] valueStyle=" + valueStyle);
        if (valueStyle == STYLE_DEFAULT) {
            entryValueView.setVisibility(View.VISIBLE);
            entryValueViewDivide.setVisibility(View.GONE);
        } else {
            entryValueView.setVisibility(View.GONE);
            entryValueViewDivide.setVisibility(View.VISIBLE);
        }
    }

}
