/*
 * Shows every image message of one chat in a swipeable ViewPager, opening at the message named by
 * the msgId extra, with save and forward offered from a long-press menu. initData queries the
 * chat's image messages and hands them to TraversedThread. That thread resolves a path for each
 * message into msgList and pathList in the background, then builds the pager on the UI thread. The
 * two lists stay index-aligned with the pager pages, and currPosition gives the starting page.
 * Saving downloads the image to a local directory and, on success, asks MediaScannerConnection to
 * index the file.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.adapter.MultPreviewAdapter;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.RLContant;
import com.huawei.it.w3m.im.commom.util.ToastFactory;
import com.huawei.it.w3m.im.commom.widget.W3ContextMenuDialog;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.download.Downloader;
import com.huawei.w3.mobile.core.download.MPDownloadManager;
import com.huawei.w3.mobile.core.download.observe.MPDownloadObserver;
import com.huawei.w3.mobile.core.edm.download.MPEDMDownloadParams;
import com.huawei.w3.mobile.core.utility.FileUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;
import com.huawei.w3.osgi.HostAppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends MPFragmentActivity {

    /**
     * Parallel to pathList: entry i is the message whose image is shown on page i. Only messages
     * with a resolvable path are added.
     */
    private ArrayList<MsgEntity> msgList = new ArrayList<MsgEntity>();
    private ArrayList<String> pathList = new ArrayList<String>();
    /**
     * Starting page; it stays 0 when no message matches msgId.
     */
    private int currPosition = 0;
    private String mChatId;
    private String msgId;
    private ViewPager viewPager;
    /**
     * Destination of the latest save. PicScannerClient scans whatever path this holds when the
     * scanner connects, so each new save replaces it.
     */
    private String imgSavePath;

    /**
     * Created on the first successful save and reused afterwards. It is disconnected after each
     * completed scan and in onDestroy.
     */
    private MediaScannerConnection scanner;

    private W3ContextMenuDialog dialog;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w3s_msg_preview);
        mContext = this;
        initTitleBar();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) {
            scanner.disconnect();
        }
        super.onDestroy();
    }

    private void initView() {
        mChatId = getIntent().getStringExtra("chatId");
        msgId = getIntent().getStringExtra("msgId");
        // finish() only schedules closing the activity; the rest of onCreate, including initData,
        // still runs.
        if (TextUtils.isEmpty(mChatId)) {
            finish();
        }
        viewPager = (ViewPager) findViewById(R.id.preview_viewpager);
    }

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) this.findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewActivity.this.finish();
            }
        });
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(R.string.chat_viewphoto_title);
    }

    private void initData() {
        // If the query returns null or an empty list, no thread starts and the pager never gets an
        // adapter.
        List<MsgEntity> msgEntities = MsgDbHelper.getInstance().queryMsgEntityByMsgType(mChatId, "%IMAGE%");
        if (msgEntities != null && msgEntities.size() > 0) {
            new TraversedThread(msgEntities).start();
        }
    }

    private void initViewPager() {
        MultPreviewAdapter adapter = new MultPreviewAdapter(this, pathList);
        adapter.setOnLongClick(new MultPreviewAdapter.onLongClick() {

            @Override
            public void doLongClick(int position) {
                // The position is the pager page, which indexes msgList directly. NEWS_IMAGE pages
                // get no menu; every other image opens the save/forward dialog.
                if (!MessageType.NEWS_IMAGE.getValue().equals(msgList.get(position).msgType)) {
                    showDialog();
                }
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currPosition);
    }

    /**
     * The dialog and its listener are built only once. The listener reads
     * viewPager.getCurrentItem() at click time, so it always acts on the page currently showing.
     */
    private void showDialog() {
        String[] items = new String[] { getString(R.string.chat_multi_save_picture), getString(R.string.w3s_item_shared) };
        if (dialog == null) {
            dialog = new W3ContextMenuDialog(this);
            // 设置value值
            dialog.setItems(items);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            doSave(pathList.get(viewPager.getCurrentItem()));
                            dialog.dismiss();
                            break;
                        case 1:
                            doTransmit(msgList.get(viewPager.getCurrentItem()));
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        dialog.show();
    }

    private void doTransmit(MsgEntity msg) {
        Intent intent = new Intent(this, TransmitActivity.class);
        intent.putExtra("category", 1);
        intent.putExtra("msgType", msg.msgType);
        intent.putExtra("msgContent", msg.msgContent);
        // Only FILE_IMAGE messages also carry their msgDocId, under the "option" key.
        if (MessageType.FILE_IMAGE.getValue().equals(msg.msgType)) {
            intent.putExtra("option", msg.msgDocId);
        }
        intent.putExtra("msgId", msg.packetId);
        startActivity(intent);
    }

    private void doSave(String imgPath) {
        // The file name is the path's hashCode plus ".png", so the same path always maps to the
        // same file and saving it twice shows file_exsit. The hash can be negative, giving a name
        // such as "-12345.png".
        imgSavePath = getImageDir() + imgPath.hashCode() + ".png";
        if (new File(imgSavePath).exists()) {
            showToast(R.string.file_exsit);
        } else {
            saveImageByDocId(imgPath, imgSavePath);
        }
    }

    /**
     * The page's path from pathList is sent as the document id. The download is started before the
     * observer is registered. Both callbacks go through showToast, which posts to the main
     * handler, so they can be invoked from any thread.
     */
    private void saveImageByDocId(String docId, final String imgSavePath) {
        MPDownloadManager dm = new MPDownloadManager(W3mApp.getInstance());
        MPEDMDownloadParams params = new MPEDMDownloadParams();
        params.setRequestType(0);
        params.setRequetsTokenUrl(RLContant.TOKEN_URL);
        params.setDocId(docId);

        params.setSavePath(imgSavePath);
        int id = dm.start(params);
        dm.registerDataSetObserver(id, new MPDownloadObserver() {

            @Override
            public void onSuccess(Downloader downloader) {
                // The scanner is built from the host application context and started by connect().
                // Scanning itself begins in PicScannerClient once the connection is up.
                if (scanner == null) {
                    scanner = new MediaScannerConnection(HostAppUtils.getHostApplicationContext(mContext),
                            new PicScannerClient());
                }
                scanner.connect();
                showToast(R.string.save_succeed);

            }

            @Override
            public void onFailed(Downloader downloader, int errorCode, String errorMessage) {
                showToast(R.string.save_Failure);
            }
        });

    }

    /**
     * Returns a directory path ending in "w3_mobile/w3m_images/". On SD card storage the directory
     * is created here, and chmodFile runs only when mkdirs succeeds in this call. The other branch
     * builds the path from getMobileFilePath and does not create it here.
     */
    public String getImageDir() {
        String filePath;
        if (FileUtils.isSDCardAvailable()) {
            filePath = FileUtils.getSDCardPath() + "w3_mobile/w3m_images/";
            File dir = new File(filePath);
            if (!dir.exists() && dir.mkdirs()) {
                FileUtils.chmodFile(filePath, "070");
            }
        } else {
            filePath = FileUtils.getMobileFilePath(W3mApp.getInstance().getBaseContext(), "070") + "/w3_mobile/w3m_images/";

        }
        return filePath;
    }

    private void showToast(final int resId) {
        // Posting to the main handler lets this be called from download callbacks as well as from
        // UI code.
        W3mApp.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ToastFactory.makeText(mContext, resId).show();
            }
        });

    }

    /**
     * 更新相册扫描图片
     */
    class PicScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

        @Override
        public void onMediaScannerConnected() {
            // Scans imgSavePath as it stands when the connection completes.
            scanner.scanFile(imgSavePath, "image/*");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }

    class TraversedThread extends Thread {
        private List<MsgEntity> msgEntities;

        public TraversedThread(List<MsgEntity> msgEntities) {
            this.msgEntities = msgEntities;
        }

        @Override
        public void run() {
            String path;
            // A non-empty msgDocId is used as the path. Otherwise NEWS_IMAGE messages use the
            // picUrl from PubSubUtil and other messages use the path taken from the message
            // content. Messages with no path are skipped, so page indexes can differ from
            // msgEntities indexes: skipping the second of three messages puts the third on page 1.
            for (int i = 0; i < msgEntities.size(); i++) {
                MsgEntity msg = msgEntities.get(i);
                String docId = msg.msgDocId;
                if (TextUtils.isEmpty(docId)) {
                    if (MessageType.NEWS_IMAGE.getValue().equals(msg.msgType)) {
                        PubsubMessageEntity pubsubMsg = PubSubUtil.msgToPublicNoMsg(msg);
                        path = pubsubMsg.picUrl;
                    } else {
                        path = XmppMessageUtil.getPathFromImageMessageContent(msg.msgContent);

                    }
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                } else {
                    path = docId;
                }
                msgList.add(msg);
                pathList.add(path);
                if (msgId.equals(msg.packetId)) {
                    // index within pathList, since skipped messages have no page
                    currPosition = pathList.size() - 1;
                }
            }
            // The adapter is set on the UI thread only after both lists are fully filled, so the
            // pager sees complete, aligned lists.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    initViewPager();

                }
            });

        }
    }

}
