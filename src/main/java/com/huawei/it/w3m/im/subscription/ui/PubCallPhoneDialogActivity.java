/*
 * Dialog-style activity that lists the phone numbers passed in the string array extra "phoneNums".
 * A tap on a number starts a direct call to a "tel:" URI and closes the screen, and the cancel
 * button or a touch outside closes it without calling. The list height is set to the measured
 * height of all rows plus the dividers between them, so the list is sized to its content rather
 * than its layout height.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

public class PubCallPhoneDialogActivity extends Activity 
{
    private PhoneListAdapter phoneListAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pubsub_phone_list_layout);
        // Lets a touch outside the dialog window close it, just like the cancel button.
        setFinishOnTouchOutside(true);
        Button cancelBtn = (Button)findViewById(R.id.pub_phone_list_dialog_cancel_btn);
        ListView lv = (ListView)findViewById(R.id.pub_phone_dialog_list);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                PubCallPhoneDialogActivity.this.finish();
                
            }
        });
        
        // A missing extra leaves the array null; the adapter then reports no rows and the list
        // height becomes 0.
        String[] phoneNums = getIntent().getStringArrayExtra("phoneNums");
        phoneListAdapter = new PhoneListAdapter(this, phoneNums);
        lv.setAdapter(phoneListAdapter);

        //动态设置list的高度
        int totalHeght = 0;
        for (int i = 0,len = phoneListAdapter.getCount();i < len; i++){
            // measure(0, 0) uses unspecified size specs, so each row reports its natural height.
            View itemView = phoneListAdapter.getView(i, null, lv);
            itemView.measure(0, 0);
            totalHeght += itemView.getMeasuredHeight();
        }
        // Adds n - 1 dividers, and none for an empty list: three rows 48 px high with a 1 px
        // divider give 144 + 2 = 146.
        totalHeght += lv.getDividerHeight() * Math.max(0, phoneListAdapter.getCount() - 1);
        ViewGroup.LayoutParams pm = lv.getLayoutParams();
        pm.height = totalHeght;
        lv.setLayoutParams(pm);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //用intent启动拨打电话  
                Intent it= new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneListAdapter.getItem(position)));  
                // ACTION_CALL dials straight away rather than opening the dialer, which needs the
                // CALL_PHONE permission.
                PubCallPhoneDialogActivity.this.startActivity(it);   
                PubCallPhoneDialogActivity.this.finish();
            }
        });
    }
    
    
    class PhoneListAdapter extends BaseAdapter
    {

        private String[] phoneNums;
        private Context context;
        
        public PhoneListAdapter(Context context, String[] phoneNums)
        {
            this.phoneNums = phoneNums;
            this.context = context;
        }
        @Override
        public int getCount()
        {
            // A null array counts as empty, which the height loop and the list both depend on.
            return phoneNums != null ? phoneNums.length : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return phoneNums[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView item; 
            
            // A recycled row is reused as is, and only its text is replaced.
            if (convertView == null) {
                item = (TextView)TextView.inflate(context, R.layout.pibsub_phone_list_item_layout, null);
            } else {
                item = (TextView)convertView;
            }
            item.setText(phoneNums[position]);
            
            return item;
        }
        
    }

}
