/*
 * A dialog with body text, two optional buttons and an extra input field, all inflated from one
 * layout in the constructor. A button becomes visible only once it is given non-empty text. Its
 * click is forwarded to the DialogInterface listener with which set to 1 for the left button and 3
 * for the right. Callers read the typed text through getAddtion.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

public class ShareToDialog extends Dialog
{
    /**
     * Holds the simple name of the runtime class, so a subclass gets its own tag.
     */
    protected final String LOG_TAG = this.getClass().getSimpleName();
    private TextView content;
    private TextView rightButton;
    private TextView leftButton;
    private EditText addtion;
    public ShareToDialog(Context context)
    {
        super(context, R.style.w3_widget_dialog_baseDialog);
        setupDialog();
    }

    private void setupDialog()
    {
        setContentView(R.layout.w3s_share_to_dialog_fragment);
        content = (TextView)findViewById(R.id.dialog_content);
        leftButton = (TextView)findViewById(R.id.dialog_negative_button);
        rightButton = (TextView)findViewById(R.id.dialog_positive_button);
        addtion = (EditText)findViewById(R.id.addtion_wrods);
    }
    
    /**
     * Null or empty text leaves the button untouched, keeping its visibility and any earlier
     * listener. A null listener makes clicks do nothing.
     */
    public void setLeftButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        if (!TextUtils.isEmpty(text))
        {
            if (leftButton.getVisibility() == View.GONE || leftButton.getVisibility() == View.INVISIBLE)
            {
                leftButton.setVisibility(View.VISIBLE);
            }
            
            leftButton.setText(text);
            leftButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener!=null){
                        // Listeners must compare which against 1 here, and against 3 for the right
                        // button.
                        listener.onClick(ShareToDialog.this, 1);
                    }
                }
            });
        }
    }
    
    public void setRightButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        if (!TextUtils.isEmpty(text))
        {
            if (rightButton.getVisibility() == View.GONE || rightButton.getVisibility() == View.INVISIBLE)
            {
                rightButton.setVisibility(View.VISIBLE);
            }
            
            rightButton.setText(text);
            rightButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener!=null){
                        listener.onClick(ShareToDialog.this, 3);
                    }
                }
            });
        }
    }
    
    
    /**
     * Null or empty text is ignored and the previous body text stays.
     */
    public void setBodyText(CharSequence str)
    {
        if (!TextUtils.isEmpty(str))
        {
            content.setText(str);
        }
    }
    /**
     * The value goes straight to View.setVisibility, so it must be VISIBLE, INVISIBLE or GONE.
     */
    public void setAddtionVisibility(int visib){
        addtion.setVisibility(visib);
    }
    public EditText getAddtion(){
        return addtion;
    }
    @Override
    public Window getWindow()
    {
        return super.getWindow();
    }
    
    
}
