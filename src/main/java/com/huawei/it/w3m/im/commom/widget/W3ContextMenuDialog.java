/*
 * A dialog showing a list of strings. Every constructor calls setupDialog, which inflates the
 * layout and attaches an ItemAdapter. setItems swaps the adapter's array and refreshes the list.
 * The adapter picks each row's background from its position, so the rows form one group with
 * distinct top, middle and bottom shapes. Clicks go to the listener set through
 * setItemClickListener, which receives the row position.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.widget.dialog.W3DialogParams;

public class W3ContextMenuDialog extends Dialog
{
    protected final String LOG_TAG = this.getClass().getSimpleName();
    
    private ListView itemList;
    
    private ItemAdapter adapter;
    
    public W3ContextMenuDialog(Context context)
    {
        super(context, R.style.w3_widget_dialog_baseDialog);
        setupDialog();
    }
    
    public W3ContextMenuDialog(Context context, int theme)
    {
        super(context, theme);
        setupDialog();
    }
    
    /**
     * Only the theme is taken from dialogParams.
     */
    public W3ContextMenuDialog(Context context, W3DialogParams dialogParams)
    {
        super(context, dialogParams.getDialogTheme());
        setupDialog();
    }
    
    public W3ContextMenuDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        setupDialog();
    }
    
    public W3ContextMenuDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, W3DialogParams dialogParams)
    {
        super(context, cancelable, cancelListener);
        setupDialog();
    }
    
    private void setupDialog()
    {
        setContentView(R.layout.w3_widget_context_menu_dialog);
        itemList = (ListView)findViewById(R.id.context_menu_list);
        adapter = new ItemAdapter();
        itemList.setAdapter(adapter);
    }
    
    @Override
    public Window getWindow()
    {
        return super.getWindow();
    }
    
    /**
     * The array is stored as given rather than copied, so later changes to it show up on the next
     * refresh. Null gives an empty list.
     */
    public void setItems(String[] items)
    {
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }
    
    public String[] getItems()
    {
        return adapter.items;
    }
    
    public void setItemClickListener(AdapterView.OnItemClickListener listener)
    {
        itemList.setOnItemClickListener(listener);
    }
    
    /**
     * getItemId returns 0 for every row, so click listeners must identify items by position.
     */
    public class ItemAdapter extends BaseAdapter
    {
        
        private String[] items;
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public Object getItem(int position)
        {
            return items[position];
        }
        
        @Override
        public int getCount()
        {
            return items == null ? 0 : items.length;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused, but its text and background are always reset, because a
            // recycled row may have held a different position.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.msg_context_menu_item, null);
            }
            TextView item = (TextView)convertView.findViewById(R.id.msg_context_menu_item);
            item.setText(items[position]);
            
            // With one item the row gets the full shape. With three items, row 0 gets the top
            // shape, row 1 the middle and row 2 the bottom. Rows between the ends all get the
            // middle shape.
            if (getCount() == 1)
            {
                convertView.setBackgroundResource(R.drawable.context_menu_item_full_selector);
            }
            else
            {
                if (position == 0)
                {
                    convertView.setBackgroundResource(R.drawable.context_menu_item_top_selector);
                }
                else if (position == getCount() - 1)
                {
                    convertView.setBackgroundResource(R.drawable.context_menu_item_bottom_selector);
                }
                else
                {
                    convertView.setBackgroundResource(R.drawable.context_menu_item_mid_selector);
                }
            }
            
            return convertView;
        }
        
        public String[] getItems()
        {
            return items;
        }
        
    }
}
