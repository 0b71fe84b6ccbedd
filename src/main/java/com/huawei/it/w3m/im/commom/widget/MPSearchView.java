/*
 * Search bar that inflates its own layout and wires a query field, a clear icon and a start-query
 * block, reporting edits and submissions through OnQueryTextListener. Typing shows the clear icon
 * when the text is non-empty and clearing is enabled, and forwards each change. Releasing Enter or
 * Search, or tapping the start-query block, hides the soft keyboard and submits the current text.
 * Tapping the clear icon empties the field, hides itself and fires OnCloseListener. onMeasure
 * keeps the inner content view's height equal to the bar's measured height.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

/**
 * 搜索用的控件
 */
public class MPSearchView extends LinearLayout {

    protected final String LOG_TAG = this.getClass().getSimpleName();

    private LinearLayout contentView;

    private LinearLayout searchview;

    private ImageView closeIcon;

    /**
     * Gates whether non-empty text shows the clear icon; setCloseEnabled changes it.
     */
    private boolean closeIconEnable = true;

    private EditText queryEditText;

    private OnQueryTextListener onQueryTextListener;

    private OnCloseListener onCloseListener;

    public MPSearchView(Context context) {
        super(context);
        setupViews();
    }

    public MPSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * 初始化控件
     */
    private void setupViews() {
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout beneath it, so the findViewById
        // calls below find its children.
        layoutInflater.inflate(R.layout.w3_widget_searchview, this);

        ((TextView) findViewById(R.id.searchview_tv_start_query)).setText(R.string.w3_widget_search);
        contentView = (LinearLayout) findViewById(R.id.searchview_contentview);

        searchview = (LinearLayout) findViewById(R.id.searchview_start_query);

        closeIcon = (ImageView) findViewById(R.id.searchview_closeicon);
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged first, so onQueryTextChange receives empty
                // text before onClose runs.
                queryEditText.setText("");
                closeIcon.setVisibility(View.GONE);
                if (onCloseListener != null) {
                    onCloseListener.onClose();
                }
            }
        });

        queryEditText = (EditText) findViewById(R.id.searchview_query);
        queryEditText.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets the key pass on to default handling, which happens for
                // key-down events and whenever no query listener is set.
                boolean isHandle = false;
                // Submit when the "enter" or "search" key is released
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)
                        && event.getAction() == KeyEvent.ACTION_UP && onQueryTextListener != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(queryEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    onQueryTextListener.onQueryTextSubmit(queryEditText.getText());
                    isHandle = true;
                }
                return isHandle;
            }
        });
        queryEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text, or clearing disabled by setCloseEnabled, hides the icon.
                if (s != null && !s.toString().equals("") && closeIconEnable) {
                    closeIcon.setVisibility(View.VISIBLE);
                } else {
                    closeIcon.setVisibility(View.GONE);
                }

                // Fires on every edit, including those made by setQuery and by the clear icon.
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This is the same view held in searchview; unlike the key path, it hides the keyboard
        // even when no listener is set.
        findViewById(R.id.searchview_start_query).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(queryEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextSubmit(queryEditText.getText());
                }
            }
        });

    }

    /**
     * 内容区高度与控件测量高度保持一致
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LayoutParams params = this.getContentLayoutParams();
        // The content view is stretched to this view's measured height after the normal measure
        // pass.
        params.height = this.getMeasuredHeight();
        this.setContentLayoutParams(params);
    }

    /**
     * 设置搜索的文字
     * @param query
     */
    public void setQuery(CharSequence query) {
        if (query != null && queryEditText != null) {
            queryEditText.setText(query);
            // Places the cursor after the new text; the setText call above also triggers
            // onQueryTextChange.
            queryEditText.setSelection(query.length());
        }
    }

    public EditText getInputTextView() {
        return queryEditText;
    }

    /**
     * 设置搜索块是否可见
     * @param isvisbility
     */
    public void setSearchLayoutVisibility(boolean isvisbility){
        if(isvisbility){
            // searchview is the start-query block that submits when tapped.
            searchview.setVisibility(View.VISIBLE);
        }else{
            searchview.setVisibility(View.GONE);
        }
    }

    /**
     * 设置搜索的文字颜色
     * @param color
     */
    public void setQueryTextColor(int color) {
        if (queryEditText != null) {
            queryEditText.setTextColor(color);
        }
    }

    /**
     * 设置搜索的文字尺寸
     * @param size
     */
    public void setQueryTextSize(float size) {
        if (queryEditText != null) {
            queryEditText.setTextSize(size);
        }
    }

    /**
     * 设置搜索的提示文字
     * @param hint
     */
    public void setQueryHint(CharSequence hint) {
        if (hint != null && queryEditText != null) {
            queryEditText.setHint(hint);
        }
    }

    /**
     * 设置搜索的提示文字的颜色
     * @param color
     */
    public void setQueryHintColor(int color) {
        if (queryEditText != null) {
            queryEditText.setHintTextColor(color);
        }
    }

    /**
     * 设置是否显示删除按钮
     * @param enable
     */
    public void setCloseEnabled(boolean enable) {
        if (closeIcon != null) {
            closeIconEnable = enable;
            // Enabling shows the icon at once even if the field is empty; the next text change
            // recomputes its visibility.
            if (closeIconEnable) {
                closeIcon.setVisibility(View.VISIBLE);
            } else {
                closeIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置删除按钮的资源文件
     * @param drawable
     */
    public void setCloseIcon(Drawable drawable) {
        if (drawable != null && closeIcon != null) {
            closeIcon.setImageDrawable(drawable);
        }
    }

    public ImageView getCloseIconView() {
        return closeIcon;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnQueryTextFocusChangeListener(OnFocusChangeListener listener) {
        // A null listener is ignored, so an existing focus listener cannot be cleared through this
        // method.
        if (queryEditText != null && listener != null) {
            queryEditText.setOnFocusChangeListener(listener);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     *
     * @param dpValue dp的值
     * @return px px的值
     */
    protected int dip2px(float dpValue) {
        final float scale = getContext().getResources()
                .getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, for example 3dp at density 1.5
        // gives 4.5 plus 0.5, which is 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 获取控件的内容的布局参数, 以便调整控件的布局参数.
     */
    public LayoutParams getContentLayoutParams() {
        // The cast throws ClassCastException if the content view's layout params are not
        // LinearLayout params.
        return (LinearLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * 设置控件的内容的LayoutParams
     */
    public void setContentLayoutParams(LinearLayout.LayoutParams params) {
        contentView.setLayoutParams(params);
    }

    public interface OnCloseListener {
        public void onClose();
    }

    public interface OnQueryTextListener {

        /**
         * Called when Enter or Search is released or the start-query block is tapped, with the
         * field's live Editable.
         */
        public void onQueryTextSubmit(CharSequence query);

        /**
         * Called on every text change in the query field.
         */
        public void onQueryTextChange(CharSequence newText);
    }

    public String getQueryText() {
        // Returns a String snapshot, unlike the live Editable passed to onQueryTextSubmit.
        return queryEditText.getText().toString();
    }
}
