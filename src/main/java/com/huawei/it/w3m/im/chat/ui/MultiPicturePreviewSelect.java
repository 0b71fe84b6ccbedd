/*
 * Previews the paths passed in the "selected" extra in a ViewPager and lets the user uncheck some
 * of them. checkPics stays the fixed list of pages, while selectPaths is the subset still chosen
 * and starts as all of them. Leaving by back or the title's left button returns RESULT_OK with
 * selectPaths, and the send button returns RESULT_SEND with it. A missing or empty list finishes
 * at once with RESULT_CANCELED.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.adapter.MultPreviewAdapter;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;

public class MultiPicturePreviewSelect extends MPFragmentActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Result code for sending directly. It differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
     * the caller can tell send from back.
     */
    public static final int RESULT_SEND = 2;

    private ViewPager viewPager;

    private Button sendButton;

    private TextView selectCountTextView;

    /**
     * Pages shown, one per path; the current page index maps into this list.
     */
    private ArrayList<String> checkPics = null;

    /**
     * Paths still chosen; onCheckedChanged keeps it free of duplicates.
     */
    private ArrayList<String> selectPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPics = getIntent().getStringArrayListExtra("selected");
        if (null == checkPics || checkPics.size() == 0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            // Returning here keeps setContentView and initView from running once the screen is
            // finishing.
            return;
        }
        setContentView(R.layout.multimage_preview_layout);
        initView();
    }

    private void initTitleBar() {
        final RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);

        final MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final MPImageButton mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(R.string.chat_viewphoto_title);
    }

    private void initView() {
        initTitleBar();
        viewPager = (ViewPager) findViewById(R.id.multimage_viewpager);
        sendButton = (Button) findViewById(R.id.btn_send);
        selectCountTextView = (TextView) findViewById(R.id.tv_selected_count);
        sendButton.setOnClickListener(this);

        // Every previewed path starts out selected.
        selectPaths.addAll(checkPics);
        MultPreviewAdapter adapter = new MultPreviewAdapter(this, checkPics);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        updateAcceptButton();
    }

    private void updateAcceptButton() {
        // With every page unchecked, the send button greys out and stops responding, and the badge
        // is hidden.
        if (selectPaths.size() > 0) {
            selectCountTextView.setVisibility(View.VISIBLE);
            selectCountTextView.setText(selectPaths.size() + "");
            sendButton.setClickable(true);
            sendButton.setTextColor(Color.WHITE);
            sendButton.setBackgroundResource(R.drawable.multimage_send_selected_bg);
        } else {
            selectCountTextView.setVisibility(View.GONE);
            sendButton.setClickable(false);
            sendButton.setTextColor(Color.parseColor("#b7b7b7"));
            sendButton.setBackgroundResource(R.drawable.multimage_send_unselected_bg);
        }
    }

    private void doSend() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selected", selectPaths);
        // Sends the list as edited here, and the chooser forwards it to its own caller.
        setResult(RESULT_SEND, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                doSend();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The change is applied to the page on screen, so it relies on the checkbox belonging to
        // the current page.
        int currPosition = viewPager.getCurrentItem();
        String path = checkPics.get(currPosition);
        if (isChecked) {
            // The contains check stops a path being added twice when rechecked. With three paths,
            // unchecking page 2 leaves two and the badge reads "2"; checking it again restores
            // three.
            if (!selectPaths.contains(path)) {
                selectPaths.add(path);
            }
        } else {
            selectPaths.remove(path);
        }
        updateAcceptButton();
    }

    @Override
    public void onBackPressed() {
        // Back does not cancel. It reports the edited selection with RESULT_OK so the chooser can
        // update its checks.
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selected", selectPaths);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
