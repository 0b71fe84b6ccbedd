/*
 * Creates a new group chat room with the given members over XMPP while a spinner dialog is shown.
 * execute() shows the dialog, then a worker thread calls createRoom and posts a success or failure
 * code to mHandler. mHandler is built along with the task, so it runs on the looper of the
 * creating thread. That is where the dialog is dismissed and the callback receives chatId. The
 * worker thread writes roomJid and chatId, and the handler reads them.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.List;

public class RequestXmppNewChatGroupTask {
    /**
     * These codes go from the worker thread to mHandler through sendEmptyMessage.
     */
    private final int CREATE_ROOM_SUCESS = 0;

    private final int CREATE_ROOM_FAIL = 1;

    private List<String> jids;

    private final String TAG = getClass().getSimpleName();

    private IW3ProgressDialog pdialog;
    private IW3SRequestCallBack mRequestCallBack;
    private Context mContext;
    /**
     * It stays empty unless creation succeeds, so onFailed usually receives an empty string.
     */
    private String chatId = "";

    private String roomJid;

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case CREATE_ROOM_FAIL:
                    // 创建失败时删除本地已存的群记录
                    RoomEntity roomEntity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(roomJid);
                    if (roomEntity != null) {
                        RoomDbHelper.getInstance().delete(roomEntity);
                    }
                    errPrompt();
                    break;

                case CREATE_ROOM_SUCESS:
                    sucessPrompt();
                    break;
            }
            // Returning false lets Handler also run its own handleMessage, which is not overridden
            // here.
            return false;
        }
    });

    public RequestXmppNewChatGroupTask(Context context, List<String> jids, IW3SRequestCallBack requestCallBack) {
        this.jids = jids;
        mContext = context;
        mRequestCallBack = requestCallBack;
    }

    public void execute(){
        showDialog();
         new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a separate thread so the XMPP call does not block the thread that
                    // called execute().
                    roomJid = XmppRoomChatAction.getInstance().createRoom(jids);
                    if (TextUtils.isEmpty(roomJid)) {
                        mHandler.sendEmptyMessage(CREATE_ROOM_FAIL);
                    } else {
                        chatId = roomJid;
                        // The returned id is discarded, and chatId already holds roomJid.
                        ConversationHandler.getInstance().getChatId(roomJid, ChatEntity.ChatType.MULTI);
                        mHandler.sendEmptyMessage(CREATE_ROOM_SUCESS);
                    }
                } catch (XmppException e) {
                    // Only XmppException is caught. The failure code is posted before the error is
                    // logged.
                    mHandler.sendEmptyMessage(CREATE_ROOM_FAIL);
                    LogTools.e(TAG, e.getFriendlyErrorCode());
                }
            }
        }).start();
    }


    private void showDialog() {
        // The dialog is built once and reused when execute() runs again.
        if (pdialog == null) {
            pdialog = IMDialogFactory.getInstance().createProgressDialog(mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
            pdialog.setProgressText(mContext.getString(R.string.start_chat));
        }
        pdialog.show();
    }

    private void dismissDialog() {
        if (pdialog != null) {
            pdialog.dismiss();
        }
    }

    private void errPrompt() {
        dismissDialog();
        if (mRequestCallBack != null) {
            mRequestCallBack.onFailed(chatId);
        }
    }

    private void sucessPrompt() {
        dismissDialog();
        if (mRequestCallBack != null) {
            mRequestCallBack.onSuccess(chatId);
        }
    }
}
