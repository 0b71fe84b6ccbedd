/*
 * Lets the user pick up to five device images to send in a chat, or browse the images of one
 * chat's history, with the mode chosen by the "multiimage" intent extra. Both modes load pages of
 * 100 on a background thread. Chat mode queries MediaStore by ascending image id, and history mode
 * asks the message database for entries after the last send time seen. The loader thread appends
 * to shared lists and paging keys, then posts codes to the handler, which hands the lists to the
 * grid adapter. Scrolling fetches further pages through execue, and a preview screen can edit or
 * send the selection.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.adapter.MultiImageChooserAdapter;
import com.huawei.it.w3m.im.chat.listener.AutoLoadListener;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

public class MultiImageChooserActivity extends MPFragmentActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, AutoLoadListener.AutoLoadCallBack {

    private final String TAG = MultiImageChooserActivity.class.getSimpleName();

    /**
     * Codes posted from the loader thread to handler: SUCCEED refreshes the grid, FAILED shows the
     * grid unchanged, and LOADING and HIDE only toggle the progress bar.
     */
    private final int LOAD_DATA_SUCCEED = 0x000000;

    private final int LOAD_DATA_FAILED = 0x000001;

    private final int LOAD_DATA_LOADING = 0x00000A;

    private final int LOAD_HIDE = 0x000009;

    private Button sendButton, playButton;

    private TextView mTitleText;

    /**
     * Paths currently chosen in chat mode, copied from the adapter after each tap or from the
     * preview result; its size drives the count badge and the button state.
     */
    private ArrayList<String> checkPicPathArray = new ArrayList<String>();

    private MultiImageChooserAdapter adapter;

    private GridView gridView;

    private TextView tvSelectedCount;

    /**
     * Upper bound on chosen paths, enforced in onItemClick.
     */
    private final int MAX_CHOOSER_PICS = 5;

    /**
     * File paths gathered in chat mode, appended page by page in ascending MediaStore id order;
     * grid positions index into it.
     */
    private ArrayList<String> allPics = new ArrayList<String>();

    /**
     * Image messages gathered in history mode; grid positions index into it when a preview is
     * opened.
     */
    private ArrayList<MsgEntity> allHisttoryPicMsgs = new ArrayList<MsgEntity>();

    private String chatId = "";

    private ProgressBar pbLoading;

    private final int MULTI_IMAGE_CHAT = 0;

    private final int MULTI_IMAGE_HISTORY = 1;

    private int currImageType = MULTI_IMAGE_CHAT;

    private MsgDbHelper helper;

    /**
     * Largest MediaStore image id read so far; the next chat-mode query asks only for ids above
     * it.
     */
    private long currID = 0;

    /**
     * Whether the last page was full, so another may exist; written on the loader thread and read
     * in execue.
     */
    private boolean hasMoreImage;

    /**
     * Send time of the last history message loaded, used as the starting key for the next history
     * page.
     */
    private String sendDate = "";

    /**
     * Page size for both loaders; a page that returns at least this many rows is taken to mean
     * more may follow.
     */
    private final int PAGE_COUNT = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.multiselectorgrid);
        initTitleBar();
        helper = MsgDbHelper.getInstance();
        tvSelectedCount = (TextView) findViewById(R.id.tv_selected_count);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        // The grid stays hidden and the spinner shows until the first load result reaches handler.
        pbLoading.setVisibility(View.VISIBLE);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setVisibility(View.GONE);
        gridView.setOnItemClickListener(this);
        // The scroll listener calls back into execue to fetch the next page.
        gridView.setOnScrollListener(new AutoLoadListener(this));

        playButton = (Button) findViewById(R.id.btn_play);
        sendButton = (Button) findViewById(R.id.btn_send);
        playButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // initData needs the title text, grid and buttons set up above.
        initData();
    }

    private void initTitleBar() {
        final RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);

        final MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }

    @Override
    protected void onDestroy() {
        // Resets the paging keys and lists so nothing carries into a later load.
        currID = 0;
        sendDate = "";
        allPics.clear();
        allHisttoryPicMsgs.clear();
        super.onDestroy();
    }

    private void initData() {
        String tag = getIntent().getStringExtra("multiimage");

        // With no tag nothing is loaded and the spinner stays visible.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        if (tag.equals("History")) {
            currImageType = MULTI_IMAGE_HISTORY;
            initHistoryData();
        } else if (tag.equals("Chat")) {
            currImageType = MULTI_IMAGE_CHAT;
            initChatData();
        }
        // Mode-specific setup runs first so currImageType and the adapter are set before the
        // loader thread uses them.
        loadData();
    }

    /**
     * Shows the image history of the chat given by the "chatId" extra.
     */
    private void initHistoryData() {
        chatId = getIntent().getStringExtra("chatId");
        if (TextUtils.isEmpty(chatId)) {
            finish();
        }
        mTitleText.setText(R.string.chat_picture);
        // History mode only views images, so the preview and send bar is hidden.
        findViewById(R.id.buttom_layout).setVisibility(View.GONE);
        adapter = new MultiImageChooserAdapter(this);
        gridView.setAdapter(adapter);
    }

    private void initChatData() {
        mTitleText.setText(R.string.multi_image_title_name);
        findViewById(R.id.buttom_layout).setVisibility(View.VISIBLE);
        adapter = new MultiImageChooserAdapter(this);
        gridView.setAdapter(adapter);
        // Nothing is chosen yet, so the buttons start grey and unclickable.
        updateAcceptButton();
    }

    public void doPlay() {
        if (checkPicPathArray.size() > 0) {
            Intent intent = new Intent(this, MultiPicturePreviewSelect.class);
            intent.putStringArrayListExtra("selected", checkPicPathArray);
            // Uses request code 0. The preview answers with RESULT_OK after back, or with
            // RESULT_SEND, and onActivityResult handles both.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * @param checkPics
     */
    public void doSend(ArrayList<String> checkPics) {
        // A null or empty list does nothing and the screen stays open. Otherwise the paths go back
        // to the caller under "selected" with RESULT_OK.
        if (checkPics != null && checkPics.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("selected", checkPics);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void updateAcceptButton() {
        // History mode hides the button bar, so there is nothing to update.
        if (currImageType == MULTI_IMAGE_HISTORY) {
            return;
        }
        if (checkPicPathArray.size() > 0) {
            tvSelectedCount.setVisibility(View.VISIBLE);
            tvSelectedCount.setText(checkPicPathArray.size() + "");

            playButton.setClickable(true);
            sendButton.setClickable(true);

            playButton.setTextColor(Color.WHITE);
            sendButton.setTextColor(Color.WHITE);

            playButton.setBackgroundResource(R.drawable.multimage_send_selected_bg);
            sendButton.setBackgroundResource(R.drawable.multimage_send_selected_bg);
        } else {
            tvSelectedCount.setVisibility(View.GONE);

            playButton.setClickable(false);
            sendButton.setClickable(false);

            playButton.setTextColor(Color.parseColor("#b7b7b7"));
            sendButton.setTextColor(Color.parseColor("#b7b7b7"));

            playButton.setBackgroundResource(R.drawable.multimage_send_unselected_bg);
            sendButton.setBackgroundResource(R.drawable.multimage_send_unselected_bg);
        }
    }

    private void loadData() {
        (new Thread(new Runnable() {
            public void run() {
                loadDataFromSubThread();
            }
        })).start();
    }

    private void loadDataFromSubThread() {
        switch (currImageType) {
            case MULTI_IMAGE_CHAT:
                // Pages by id: rows with _ID above currID, ascending, at most 100. If a first page
                // ends at id 812, currID becomes 812 and the next call returns only ids above 812.
                Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                                MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID
                        }, MediaStore.Images.ImageColumns._ID + " > ?", new String[] {
                            String.valueOf(currID)
                        }, MediaStore.Images.ImageColumns._ID + " ASC LIMIT " + PAGE_COUNT);
                if (null != cursor && cursor.getCount() > 0) {
                    handler.sendEmptyMessage(LOAD_DATA_LOADING);
                    loadDataSucceedOnSubThread(cursor);
                } else {
                    // A null or empty result leaves the grid as it was and hides the spinner.
                    Utils.closeCursor(cursor);
                    handler.sendEmptyMessage(LOAD_DATA_FAILED);
                }
                break;
            case MULTI_IMAGE_HISTORY:
                // sendDate is empty for the first page and afterwards holds the last send time
                // seen.
                List<MsgEntity> entities = helper.getMsgsLoaderByType(chatId, "%IMAGE%",
                        PAGE_COUNT, sendDate);
                // LOADING is posted before the result is checked, so an empty page still ends with
                // FAILED, which hides the spinner.
                handler.sendEmptyMessage(LOAD_DATA_LOADING);
                loadDataSucceedOnSubThread(entities);
                break;
            default:
                break;
        }
    }

    private void loadDataSucceedOnSubThread(List<MsgEntity> entities) {
        if (entities != null && entities.size() > 0) {
            // hasMoreImage is only set to true here; the image-cursor path may also clear it.
            if (entities.size() >= PAGE_COUNT) {
                hasMoreImage = true;
            }
            // Records whether this page added any message not already held. A page of only repeats
            // posts LOAD_HIDE, which hides the spinner without resetting the adapter.
            boolean isRefresh = false;
            for (MsgEntity msg : entities) {
                XmppMessageUtil.getPathFromImageMessageContent(msg.msgContent);
                if (!allHisttoryPicMsgs.contains(msg)) {
                    isRefresh = true;
                    allHisttoryPicMsgs.add(msg);
                }
                // Ends as the send time of the last entity in the page, where the next page
                // starts; the messages of that time already held are skipped above.
                sendDate = msg.msgSendTime;
            }
            if (isRefresh) {
                handler.sendEmptyMessage(LOAD_DATA_SUCCEED);
            } else {
                handler.sendEmptyMessage(LOAD_HIDE);
            }
        } else {
            handler.sendEmptyMessage(LOAD_DATA_FAILED);
        }
    }

    private void loadDataSucceedOnSubThread(Cursor cursor) {
        try {
            if (null != cursor && cursor.getCount() > 0 && !cursor.isClosed()) {
                // For example, 100 rows sets it true and 37 rows sets it false, which stops execue
                // from loading again.
                hasMoreImage = cursor.getCount() >= PAGE_COUNT;
                while (cursor.moveToNext()) {
                    allPics.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    // Rows come in ascending order, so after the loop currID holds this page's
                    // largest id.
                    currID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                }
                handler.sendEmptyMessage(LOAD_DATA_SUCCEED);
            } else {
                // Every branch posts SUCCEED, so the grid shows whatever was collected, even after
                // an exception part way through.
                handler.sendEmptyMessage(LOAD_DATA_SUCCEED);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(LOAD_DATA_SUCCEED);
            LogTools.e(TAG, e);
        } finally {
            // The cursor is closed here on every path through this method; the caller closes it
            // only when it skips this method.
            Utils.closeCursor(cursor);
        }

    }

    // Applies the results of the loader thread on the UI thread
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_DATA_SUCCEED:
                    // Both lists are passed in either mode, and the list of the other mode stays
                    // empty.
                    adapter.setMsgDatas(allHisttoryPicMsgs);
                    adapter.setData(allPics);
                    gridView.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    break;
                case LOAD_DATA_FAILED:
                    gridView.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    break;
                case LOAD_DATA_LOADING:
                    pbLoading.setVisibility(View.VISIBLE);
                    break;
                case LOAD_HIDE:
                    pbLoading.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // "selected" holds the preview's current selection for both result codes.
        ArrayList<String> checkPics = intent.getStringArrayListExtra("selected");
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Back from the preview replaces the chosen set with what stayed checked there,
                // and the adapter's checks follow it.
                adapter.setCheckItems(checkPics);
                if (checkPics != null) {
                    checkPicPathArray.clear();
                    checkPicPathArray.addAll(checkPics);
                    updateAcceptButton();
                }
                break;
            case MultiPicturePreviewSelect.RESULT_SEND:
                // Send from the preview returns the remaining paths straight to this screen's
                // caller.
                doSend(checkPics);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (currImageType) {
            case MULTI_IMAGE_CHAT:
                ArrayList<String> path = adapter.getSelectItems();
                String currPath = allPics.get(position);
                // A tap on an image already chosen is always allowed so it can be unchosen. A new
                // image is refused once five are chosen, so a sixth tap shows the toast and
                // changes nothing.
                if (!path.contains(currPath) && path.size() >= MAX_CHOOSER_PICS) {
                    Toast.makeText(MultiImageChooserActivity.this, R.string.multi_max_picture, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_multiImageChooser);
                // The checkbox is toggled first and the selection is then re-read from the
                // adapter, so checkPicPathArray mirrors the adapter instead of being edited here.
                checkBox.toggle();
                checkPicPathArray.clear();
                checkPicPathArray.addAll(adapter.getSelectItems());
                updateAcceptButton();
                break;
            case MULTI_IMAGE_HISTORY:
                if (allHisttoryPicMsgs.size() != 0) {
                    Intent intent = new Intent(this, PreviewActivity.class);
                    intent.putExtra("chatId", chatId);
                    // The preview is opened by the chat id and the packet id of the tapped
                    // message.
                    intent.putExtra("msgId", allHisttoryPicMsgs.get(position).packetId);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                doSend(checkPicPathArray);
                break;
            case R.id.btn_play:
                doPlay();
                break;
            default:
                break;
        }
    }

    @Override
    public void execue() {
        // Another load starts only when the previous page was full; otherwise reaching the end of
        // the grid does nothing.
        if (hasMoreImage) {
            loadData();
        }

    }
}
