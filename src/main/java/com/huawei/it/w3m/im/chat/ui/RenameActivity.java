/*
 * Edits a room's name. The current name comes from intent extras, and saving validates the input
 * and runs RenameTask with the room jid. Empty input shows a prompt, an unchanged name simply
 * closes the screen, and two reserved names are rejected with a toast. Success closes the
 * activity, failure keeps it open with a toast, and onDestroy cancels any running task.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.task.RenameTask;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.widget.MPImageButton;

public class RenameActivity extends MPFragmentActivity {
    private CleanableEditText cetRename;
    private String mJid;
    private String mName;
    private RenameTask renameTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_rename_activity);
        init();
        setupViews();
    }

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) this.findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenameActivity.this.finish();
            }
        });
        MPImageButton mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        mRightButton.setVisibility(View.VISIBLE);
        // The 20dp right padding is converted to pixels using the display density, for example
        // 60px at a density of 3.0.
        mTitleBar.setPadding(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
                .getDisplayMetrics()), 0);
        mRightButton.setBackgroundResource(0);
        mRightButton.setText(getString(R.string.save));
        mRightButton.setTextColor(Color.rgb(99, 182, 249));
        mRightButton.setTextSize(16);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(R.string.chat_multi_name);
    }

    private void saveName() {
        // Input is trimmed before any check, so "  a " is saved as "a" and input of only spaces
        // counts as empty.
        final String newName = cetRename.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            Toast.makeText(RenameActivity.this, R.string.rename_room_empty_prompt, Toast.LENGTH_SHORT).show();
            return;
        }
        // mName holds either the passed-in name or the placeholder set in setupViews. Saving
        // either of them unchanged only closes the screen.
        if (mName.equals(newName)) {
            finish();
            return;
        }
        // The English reserved name is compared ignoring case and the other one exactly. A match
        // shows room_Name_wrong, formatted with the entered name, and no task runs.
        if (!newName.equalsIgnoreCase("Temporary Group") && !newName.equals("临时群")) {
            renameTask = new RenameTask(this, mJid, newName, new IW3SRequestCallBack() {

                @Override
                public void onSuccess(Object object) {
                    // The new name is stored as mName before finishing.
                    mName = newName;
                    finish();
                }

                @Override
                public void onFailed(Object object) {
                    Toast.makeText(RenameActivity.this, R.string.error_rename_fail, Toast.LENGTH_SHORT).show();
                }
            });
            renameTask.execute();
        } else {
            Toast.makeText(this, String.format(getResources().getString(R.string.room_Name_wrong), newName),
                    Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private void init() {
        Intent extra = getIntent();
        mJid = extra.getStringExtra("jid");
        mName = extra.getStringExtra("name");
    }

    private void setupViews() {
        initTitleBar();
        cetRename = (CleanableEditText) findViewById(R.id.cet_rename);
        // Empty names, and names XmppUtil.isDefaultRoomName reports as default for this jid, are
        // replaced by the chat_multi_unrename text. That text then fills the field and is the
        // baseline that saveName compares against.
        if (TextUtils.isEmpty(mName) || XmppUtil.isDefaultRoomName(mJid, mName)) {
            mName = getString(R.string.chat_multi_unrename);
        }
        cetRename.setText(mName);
        // Places the cursor after the last character of the prefilled name.
        cetRename.setSelection(mName.length());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running rename after super.onDestroy, so its callback will not close or
        // toast on a destroyed screen.
        Commons.cancelAsyncTask(renameTask);
    }
}
