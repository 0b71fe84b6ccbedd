/*
 * An EditText that rewrites its text after a paste. The whole trimmed text is passed through
 * FaceConversionUtil.getExpressionString and put back with Utils.inputEmoj. Every other
 * context-menu action goes to the default handling.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.Utils;

public class W3sEmojiEditText extends EditText
{

    

    public W3sEmojiEditText(Context context)
    {
        super(context);
    }

    /**  * 构造器  */
    public W3sEmojiEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**  * 构造器  */
    public W3sEmojiEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    @Override    
    public boolean onTextContextMenuItem(int id) {    
        boolean consumed = false;    
        switch (id) {    
            case android.R.id.paste:    
                // The paste runs first, so source includes the pasted text. The whole field is
                // then trimmed, cleared and rebuilt, not just the pasted part.
                super.onTextContextMenuItem(id);
                String source=this.getText().toString().trim();
                this.setText("");
                Utils.inputEmoj(this,FaceConversionUtil.getInstace().getExpressionString(this.getContext
                (),source));
                // Paste reports itself as handled even though the result of the super call is
                // discarded.
                consumed = true;
                break;    
            default:    
                consumed = super.onTextContextMenuItem(id);    
            break;    
        }    
        return consumed;    
    }     

    
}
