/*
 * Runs one chat screen, for either a single or a group conversation: it shows the message list,
 * loads older pages, sends text and image messages, and keeps the list in step with message
 * events. handleIntent resolves mChatId and the mChat record during onCreate, and onResume then
 * copies the conversation type, sets the title and starts the first load. Single chats page
 * through the local store by Id, while group chats page by send time and call the server history
 * request when the store reports a break point. Observer callbacks and upload callbacks only post
 * to mHandler, and every change to msgArray and the adapter happens in its handleMessage.
 * isQueryMoreMsgs is set before each load and cleared in
 * ConversationMsgListAsyncTask.onPostExecute, so only one page query runs at a time.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.entity.TodoApplyUrgeIMModel;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.handler.HandlerRoomHistoryMsgs;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.handler.XmppImHandler;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.commom.util.ToastFactory;
import com.huawei.it.w3m.im.commom.util.UriUntils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.voice.Common;
import com.huawei.it.w3m.im.commom.voice.VoicePlay;
import com.huawei.it.w3m.im.commom.widget.ChatBottomBar;
import com.huawei.it.w3m.im.commom.widget.W3sResizeRelativeLayout;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.observe.MsgObserver;
import com.huawei.it.w3m.im.subscription.connector.ChatBottomBarListener;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.w3.appmanager.utils.BundleManager;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.upload.MPUploadManager;
import com.huawei.w3.mobile.core.upload.Uploader;
import com.huawei.w3.mobile.core.upload.observe.MPUploadObserver;
import com.huawei.w3.mobile.core.utility.FileUtils;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.NetworkUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;
import com.huawei.w3.osgi.HostAppUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天窗口
 */
public class ChatMsgActivity extends MPFragmentActivity implements ChatBottomBarListener {

    public final String LOG_TAG = getClass().getSimpleName();

    // 历史消息请求结果
    public static final int REQUEST_HISTORY_MSG_SUCCEED = 98;
    /**
     * Values carried in msg.arg1 of a HandlerRoomHistoryMsgs.WHAT_NOTIFY_UI_CHANGE message.
     * Success re-reads a local page, and this failure value shows a toast and reads a single
     * message.
     */
    public static final int REQUEST_HISTORY_MSG_FAILED = 99;

    /**
     * Request code for the screen that returns either a "reTakePic" flag or an "img_path" extra.
     */
    private final int CODE_REQUEST_TASKPIC = 100;
    /**
     * Request code for the details screen; any RESULT_OK coming back from it finishes this
     * activity.
     */
    private final int CODE_REQUEST_CHATDETAIL = 101;

    /**
     * The "what" codes for mHandler. Observer callbacks post these instead of touching the
     * adapter, so list changes run on the handler's thread.
     */
    private final int WHAT_RESEND_MSG = 1001;
    private final int WHAT_DELETE_MSG = 1002;
    private final int WHAT_ADD_NEW_MSG = 1003;
    private final int WHAT_UPDATE_NEW_MSG = 1004;
    private final int WHAT_GET_UPLOAD_PATH = 1005;
    /**
     * Tokens passed to ConversationMsgListAsyncTask. The list token and the "more" token run the
     * same paged query, and the one token reads a single message.
     */
    private final static int MESSAGE_LIST_QUERY_TOKEN = 9527;// 查询所有聊天信息token
    private final static int MESSAGE_ONE_QUERY_TOKEN = 9528;// 查询单条聊天信息token
    private final static int MESSAGE_LIST_QUERY_MORE_TOKEN = 9529;// 查询更多聊天消息token

    /**
     * Handled exactly like WHAT_UPDATE_NEW_MSG.
     */
    private final int WHAT_UPDATE_IMAGE_MSG = 1006;


    /**
     * Oldest message first: parserResult inserts older pages at index 0 and addNewMsg2List appends
     * new ones. onDestroy sets it to null, which is why callers check it for null first.
     */
    private List<MsgEntity> msgArray;// 聊天数据

    /**
     * Set from mChat.conversationId, so for a group chat it holds the room id that the room
     * lookups use.
     */
    private String mW3account;// 要聊天的好友的账号
    private String nickName;// 好友的昵称
    /**账号聊天为个人账号，群聊为群id*/
    private String mChatId;

    private MsgAdapter mAdapter;
    private ChatBottomBar bottomBar;
    private XListView listMsg;
    /**
     * A single task instance is reused for every query token.
     */
    private ConversationMsgListAsyncTask mConversationMsgListAsyncTask;

    /**
     * Built lazily by buildDefaultRoomMsg and reused for every server history request.
     */
    private RoomMessage defaultRoomMsg;;//群聊默认消息，在向服务器请求群消息时需要缓存，拼请求地址

    /**
     * Loaded in handleIntent. When it is null, onResume finishes the activity.
     */
    protected ConversationEntity mChat;// 当前聊天对象 ，区分单聊和群聊
    /**field of uploading*/
    private MPUploadManager uploadManager = null;
    /**field of uploading*/
    private HashMap<String, MsgEntity> uploadPhotos = new HashMap<String, MsgEntity>();

    /**
     * Copied from mChat in onResume. Until then it is null, so every SINGLE/MULTI branch is
     * skipped.
     */
    private String conversationType;// 会话类型，区分单聊和群聊

    /**
     * Bundle key under which onSaveInstanceState stores mMsgTempCount.
     */
    private String MSG_TEMP_COUNT = "MSG_TEMP_COUNT";
    /**
     * True only until the first group refresh. That refresh always reads the local store, whatever
     * break point may exist.
     */
    private boolean isFirstIn;//是否进入聊天窗口，第一刷新才加载本地DB数据，避免离线消息覆盖新更新数据。
    /**
     * Size of msgArray after the last parse. It is used to select the last row.
     */
    private int mMsgTempCount = 15;
    /**
     * Number of rows requested per local page query.
     */
    private int PAGE_COUNT = 15;
    /**
     * Paging cursor for single chats: the Id of the last entity in the latest result. It is reset
     * to "" before a fresh load.
     */
    private String mLastId;
    /**
     * Registered under the chat id in handleIntent and unregistered in onDestroy.
     */
    private MyMsgObserver observer;
    /**
     * Connected after a photo is taken so the new file is scanned. PicScannerClient then
     * disconnects it.
     */
    private MediaScannerConnection scanner=null;
    /**
     * Paging cursor for group chats: the send time of the last entity handled. It feeds both the
     * local query and the server history request, and is reset to null before a fresh load.
     */
    private String lastRequestTime;
    /**
     * Camera output file, set in buildTakePicIntent and read in onActivityResult and
     * PicScannerClient.
     */
    private File tempImgFile;
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes. isSdCardCanUse refuses to send images or text when free
     * space is below this.
     */
    public static final long MIN_SD_FREESIZE = 1024*1024*10;//10MB
    private final long REFRESH_TIME = 0;//UI刷新间隔时间
    /**
     * Set by the urge route in handleIntent and cleared after sendTodoUrgeMsg has run once, so the
     * urge goes out at most once per intent.
     */
    private boolean isSendTodoUrge = false;//是否发送了待办催办消息
    /**
     * The intent extra defaults to true, so the first onResume clears and reloads the list.
     * parserResult also reads it to force a full reset, then clears it.
     */
    private boolean isCreateNewChatId;//是否新创建的会话
    private boolean isCreateNewRoom;//是否新创建的群组
    private boolean isFromPhoto = false;//是否从相册中心进入
    private boolean isFromTodo = false;//是否从待办进入
    /**
     * Guards against overlapping page queries. While it is true, parserResult prepends results
     * instead of replacing the list.
     */
    private boolean isQueryMoreMsgs;// 标记是否已经发起分页查询，防止多次发起分页查询
    /**
     * Room record for the group. Its isKiched and isDismiss flags hide the input bar and the
     * details button.
     */
    private RoomEntity multiChatGroupVO;//当前群组信息
    private TextView mTitleText;
    /**
     * When non-null, parserResult keeps the existing list on a full load, and handleBack simply
     * finishes.
     */
    private TodoApplyUrgeIMModel todoUrgeModel;
    private MPImageButton mRightButton;

    /**
     * Created on the first server history request and reused afterwards.
     */
    private HandlerRoomHistoryMsgs roomHistoryMsgs;//群消息历史

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden and the window resizes when it opens. The resize reaches
        // W3sResizeRelativeLayout, whose listener in setupViews scrolls to the last row.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.chat_activity);
        // init runs before setupViews. It resolves the chat id, registers the observer and creates
        // msgArray, none of which need the views.
        init();
        setupViews();
        initTitleBar();
        registCloseReceiver();
        registRoomInfoChangedReceiver();
    }

    /**
     * handwork method of find layout elements. 
     */
    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // handleBack may already finish or navigate away. The finish() call after it
                // closes this screen in every case.
                handleBack();
                finish();
            }
        });

        mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started for a result so that a RESULT_OK coming back under
                // CODE_REQUEST_CHATDETAIL finishes this chat.
                Intent intent = new Intent(ChatMsgActivity.this, ChatDetailInfoActivity.class);
                intent.putExtra("chatId", mChatId);
                intent.putExtra("chatType", conversationType);
                startActivityForResult(intent, CODE_REQUEST_CHATDETAIL);
            }
        });

        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }

    /**
     * Drops null messages and events that belong to another conversation, by comparing the
     * entity's conversationId with mChatId.
     */
    private boolean isChatIdValid(MsgEntity msg) {
        return msg!= null&&msg.conversationId.equals(mChatId);
    }


    /**
     * 添加新消息到页面
     * @param msg 待显示的消息
     */
    private void addNewMsg2List(MsgEntity msg) {
        // Does nothing after onDestroy or before setupViews, when the list, adapter or data is
        // missing.
        if (null == this.msgArray || null == this.mAdapter || null == listMsg) {
            return;
        }
        try {
            // A clone is stored so later changes to the caller's instance don't alter the row. If
            // cloning fails nothing is added, but a refresh is still posted.
            msg = msg.clone();
            msgArray.add(msg);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The adapter is refreshed through mHandler, and WHAT_ADD_NEW_MSG scrolls to the last row.
        mHandler.obtainMessage(WHAT_ADD_NEW_MSG, msg).sendToTarget();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current list size under MSG_TEMP_COUNT.
        outState.putInt(MSG_TEMP_COUNT, mMsgTempCount);
    }

    /**
     * Parser result of all messages.
     * @param result list of messages
     */
    private void parserResult(List<MsgEntity> result) {
        if (result == null || result.size() == 0) {
            // The first load of a group chat also runs as a "more" query; only a pull over shown
            // messages means there is nothing older.
            if (isQueryMoreMsgs && msgArray != null && !msgArray.isEmpty()) {
                Toast.makeText(ChatMsgActivity.this, getString(R.string.w3s_no_msg), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // msgArray is null after onDestroy, so it is recreated here before use.
        if (msgArray == null)
            msgArray = new ArrayList<MsgEntity>();
        if (!isQueryMoreMsgs&&null == todoUrgeModel)
            msgArray.clear();

        List<MsgEntity> msgs = new ArrayList<MsgEntity>(result.size());

        boolean hasBreakPoint = false;
        // The cursor moves to each entity in turn, so it ends on the last one examined. Entities
        // already in msgArray (by MsgEntity.equals) are skipped. Once an entity with breakPoint 1
        // is seen, the next one added is the last, so nothing past the gap is shown.
        for (MsgEntity msgEntity : result) {
            if (ChatEntity.ChatType.SINGLE.equals(conversationType)) {
                mLastId = String.valueOf(msgEntity.Id);
                LogTools.e(LOG_TAG, "count = " + result.size() + "  mLastId=  " + mLastId);
            }else if(ChatEntity.ChatType.MULTI.equals(conversationType)){
                lastRequestTime = msgEntity.msgSendTime;
                if (msgEntity.breakPoint == 1) {
                    hasBreakPoint  = true;
                }
                LogTools.d(LOG_TAG, "count = " + result.size() + "  lastRequestTime=  " + lastRequestTime);
            }
            try {
                if (null!=msgArray&&null!=msgEntity&&!msgArray.contains(msgEntity)) {
                    LogTools.i(LOG_TAG, " content = " + msgEntity.msgContent + "  time =  " + msgEntity.msgSendTime);
                    msgs.add(msgEntity);
                }else {
                    continue;
                }
                if (hasBreakPoint) {
                    break;
                }
            } catch (Exception e) {
                LogTools.p(LOG_TAG,"Exception: content = " + msgEntity.msgContent + "  time =  " + msgEntity.msgSendTime);
            }

        }

        // Example: result [c, b, a] is reversed to [a, b, c] and inserted at index 0, so a list of
        // [d, e] becomes [a, b, c, d, e].
        Collections.reverse(msgs);
        msgArray.addAll(0, msgs);
        mMsgTempCount = msgArray.size();


        // A first load or a fresh chat jumps to the last row. An older page restores the row that
        // was on top before the insert, at the same pixel offset.
        if (isCreateNewChatId||!isQueryMoreMsgs) {
            mAdapter.setData(msgArray);
            listMsg.setSelection(mMsgTempCount - 1);
        }else{
            int oldCount = mAdapter.getCount();

            int headViewCount = listMsg.getHeaderViewsCount();
            int position = listMsg.getFirstVisiblePosition();

            // Example: 25 rows now, 10 rows in the adapter before, first visible position 3 and
            // one header give 25 - 10 + 3 - 1 = 17, and the selection goes to 17 + 1 = 18.
            int positionInNewCurson = getPositionInNewCursor(msgArray.size(), position , oldCount);

            int offsetY = getOffsetY(position);
            mAdapter.setData(msgArray);
            listMsg.setSelectionFromTop(positionInNewCurson + headViewCount, offsetY);
        }

        // Cleared so that later pages are prepended instead of resetting the list.
        isCreateNewChatId = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent comes first so that handleIntent and the getIntent() extras read the new
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        boolean isFromUrge = false;
        boolean isFromBundle = false;
        Bundle bundle = intent.getExtras();
        if (null != bundle && bundle.containsKey("w3_bundle_args")) {

            Map<String, String> dataMap = Utils.convertObjectMapByClass((Map<?, ?>) bundle.get("w3_bundle_args"), String.class, String.class);
            if (null != dataMap) {
                if (dataMap.containsKey("fromW3photo") && dataMap.containsKey("chatId")) {
                    isFromPhoto = true;
                    mChatId = ConversationHandler.getInstance().getChatId(dataMap.get("chatId"), ChatEntity.ChatType.SINGLE);
                    if (!TextUtils.isEmpty(mChatId)) {
                        MsgHandler.getInstance().checkLoclInfo(mChatId);
                    }
                } else if (dataMap.containsKey("fromUrge") && dataMap.containsKey("chatId")) {
                    String paramStr = dataMap.get("fromUrge");
                    isFromUrge = true;
                    paramStr = new String(Base64.decode(paramStr, Base64.NO_WRAP));
                    Map<String, Object> map = JsonUtils.parseJson2Map(paramStr);
                    if (map.containsKey("todoUrge")) {
                        todoUrgeModel = (TodoApplyUrgeIMModel) JsonUtils.parseJson2Object(map.get("todoUrge").toString(), TodoApplyUrgeIMModel.class);
                    }
                    mChatId = ConversationHandler.getInstance().getChatId(dataMap.get("chatId"), ChatEntity.ChatType.SINGLE);
                    if (!TextUtils.isEmpty(mChatId)) {
                        MsgHandler.getInstance().checkLoclInfo(mChatId);
                    }
                    isSendTodoUrge = true;
                } else if (dataMap.containsKey("isFromTodo") && dataMap.containsKey("chatId")) {
                    isFromTodo = true;
                    isFromBundle = true;
                    mChatId = ConversationHandler.getInstance().getChatId(dataMap.get("chatId"), ChatEntity.ChatType.SINGLE);
                } else {
                    isFromBundle = true;
                    mChatId = ConversationHandler.getInstance().getChatId(dataMap.get("chatId"), ChatEntity.ChatType.SINGLE);
                }

            }
        }

        Intent extras = getIntent();
        // The plain extra is used only when no bundle route set the id. isFromPhoto is a field, so
        // it stays set from an earlier photo intent.
        if (!(isFromUrge||isFromBundle)&&!isFromPhoto) {
            mChatId = extras.getStringExtra("chatId");
        }
        // With no chat id the screen closes, and mChat and the observer are left as they were.
        if (TextUtils.isEmpty(mChatId)) {
            finish();
        } else {
            // createNewChatId defaults to true, so any intent without it triggers a full reload on
            // the next onResume.
            isCreateNewChatId = extras.getBooleanExtra("createNewChatId",true);
            isCreateNewRoom = extras.getBooleanExtra("createNewRoom",false);
            mChat = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(mChatId);
            MsgObserveControll.getInstance().registerObserver(mChatId, observer);
        }
    }

    private void init() {

        isFirstIn = true;
        // observer and msgArray must exist before handleIntent, which registers the observer.
        observer = new MyMsgObserver();
        msgArray = new ArrayList<MsgEntity>();

        mConversationMsgListAsyncTask = new ConversationMsgListAsyncTask();

        scanner = new MediaScannerConnection(this, new PicScannerClient());

        handleIntent(getIntent());

        uploadManager = new MPUploadManager();

        if(mChat != null) {
            // Resets the stored unread count for this conversation as soon as it is opened.
            ConversationDbHelper.getInstance().clearUnreadMsgNumber(mChat.conversationId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unread count and notification are cleared on every resume, not just the first one.
        ConversationHandler.getInstance().resetUnreadNum(mChatId);
        Utils.clearCache();
        MsgHandler.getInstance().clearNotification(mChatId,this);

        // Must run before the next two calls, because both branch on conversationType.
        initChatTypeAndAccount();// 群聊为群id -- 单聊为聊天个体
        setDisplayContent();// 设置界面显示的内容 chatName
        requestImMsgs();// 根据类型，判断是从服务器还是从本地获取

        // Runs after the list load has been started, so a pending urge is sent once per intent.
        sendTodoUrgeMsg();
    }


    /**
     * Read account and conversation type from the current conversation, finish if there is none.
     */
    private void initChatTypeAndAccount() {
        // When there is no conversation record the activity finishes and conversationType stays
        // null, so the calls that follow in onResume take no type-specific branch.
        if (null == mChat) {
            finish();
            return;
        }

        mW3account = mChat.conversationId;
        conversationType = mChat.conversationType;
    }

    /**
     * Reloads only while isCreateNewChatId is set, and clears the flag so later resumes keep the
     * list. From then on, observer events keep it current. A single chat reads the local store
     * directly, while a group chat goes through onRefresh, which picks between the local store and
     * the server.
     */
    private void requestImMsgs() {
        if (ChatEntity.ChatType.SINGLE.equals(conversationType)) {
            if(isCreateNewChatId){
                isCreateNewChatId = false;
                mLastId="";
                msgArray.clear();
                mAdapter.setData(msgArray);
                mConversationMsgListAsyncTask.execute(MESSAGE_LIST_QUERY_TOKEN);
            }
        }else if(ChatEntity.ChatType.MULTI.equals(conversationType)){
            if(isCreateNewChatId){
                isCreateNewChatId = false;
                lastRequestTime=null;
                msgArray.clear();
                mAdapter.setData(msgArray);
                mAdapter.notifyDataSetChanged();
                onRefresh();
            }
        }
    }

    /**
     * set details of title.
     */
    private void setDisplayContent() {
        // If the type is neither single nor group, rightPic stays 0 and the right button's
        // background is removed.
        int rightPic = 0;
        if (ChatEntity.ChatType.SINGLE.equals(conversationType)) {
            setSingleChatName();
            rightPic = R.drawable.title_chat_detail_info_selector;
        } else if (ChatEntity.ChatType.MULTI.equals(conversationType)) {
            if(isCreateNewRoom){
                // A newly created room has its info requested. The title then uses whatever room
                // record is stored locally, and roomInfoChangedReceiver redraws it later.
                MsgHandler.getInstance().requestRoomIofo(mChatId);
            }
            setMultiChatInfo();
            rightPic = R.drawable.title_multichat_detail_info_selector;
        }
        mRightButton.setBackgroundResource(rightPic);
    }

    /**
     * @see ChatMsgActivity#handleBack()
     */
    @Override
    public void onBackPressed() {
        // Same route as the title bar's back button: handleBack, then finish.
        this.handleBack();
        this.finish();
    }

    /**
     * backToW3photoCenter
     */
    private void backToW3photoCenter() {
        // The photo center is opened through a resource URI carrying the chat id. A malformed URI
        // is only logged, and the screen still finishes.
        try {
            URI uri = new URI("activity://com.huawei.w3photo/centerInfo?chatId=" + mChatId);
            BundleManager.openResource(HostAppUtils.getHostApplicationContext(this), uri);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Handle back key.
     */
    private void handleBack() {
        if (isFromPhoto) {
            //返回到相册中心
            backToW3photoCenter();
        }else if (null != todoUrgeModel||isFromTodo) {
            //返回到上一个窗口
            isFromTodo = false;
            finish();
        } else {
            boolean b = getIntent().getBooleanExtra("chatFrom", false);
            if (b) {
                super.onBackPressed();
            } else {
                //返回到master
                goToMain();
            }
        }
    }

    /**
     * Return to master view.
     */
    private void goToMain() {
        // Single chats, and groups opened from room selection, go to the message tab. Other groups
        // use the default back.
        if (ChatEntity.ChatType.SINGLE.equals(conversationType)
                || getIntent().getBooleanExtra("fromSelectRoom", false)) {
            MsgHandler.getInstance().goToMsgTab(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set single conversation.
     */
    private void setSingleChatName() {
        // If the contact is unknown, the account itself is used as the title.
        ContactEntity singleContactVO = ContactDBHelper.getInstance().findByAccount(mW3account);
        if (singleContactVO != null)
            nickName = singleContactVO.nickName;
        else
            nickName = mW3account;

        showBottomAndSetting();

        mTitleText.setText(nickName);
    }

    /**
     * Set multi conversation.
     */
    private void setMultiChatInfo() {

        // Tries the language-specific lookup first and falls back to a lookup by room id.
        multiChatGroupVO = RoomDbHelper.getInstance().queryRoomInfoByLanguage(mW3account);// 根据语言去查询群
        if (multiChatGroupVO == null) {
            multiChatGroupVO = RoomDbHelper.getInstance().queryRoomInfoByRoomId(mW3account);// 根据群id去查询群
        }
        if (null != multiChatGroupVO) {
            String name = multiChatGroupVO.roomName;
            // Either temporary group name is replaced by a localized label.
            if ("Temporary Group".equals(name)||"临时群".equals(name)) {
                if(isCreateNewRoom){
                    mTitleText.setText(getResources().getString(R.string.chat_multi_unrename));
                }else{
                    mTitleText.setText(getResources().getString(R.string.chat_multi_unrename) + "  (" + multiChatGroupVO.roomCount + ")");
                }
            } else {
                // Names of 10 or more characters are cut to 7 plus "...", so "ProjectAlpha12"
                // becomes "Project...". A new room is shown without the member count.
                if (name.length() >= 10) {
                    name = name.substring(0, 7) + "...";
                }
                if(isCreateNewRoom){
                    mTitleText.setText(name);
                }else{
                    mTitleText.setText(name + "  (" + multiChatGroupVO.roomCount + ")");
                }
            }

            if (multiChatGroupVO.isKiched || multiChatGroupVO.isDismiss) {
                hideBottomAndSetting();
            } else {
                showBottomAndSetting();
            }
        } else {
            // With no room record at all, the input bar and details button are hidden and a
            // default name is shown.
            hideBottomAndSetting();
            mTitleText.setText(R.string.chat_multi_default_name);
        }
    }

    /**
     * Show bottom and right panel.
     */
    private void showBottomAndSetting() {
        bottomBar.setVisibility(View.VISIBLE);
        mRightButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hide bottom and right panel.
     */
    private void hideBottomAndSetting() {
        bottomBar.setVisibility(View.GONE);
        mRightButton.setVisibility(View.GONE);
    }

    /**
     * Get position in new cursor, while refreshing.
     * @param newCount  size of data list
     * @param position  position of listview
     * @param oldCount  old count
     * @return position
     */
    private int getPositionInNewCursor(int newCount, int position , int oldCount) {
        // A first visible position of 0 is treated as 1. This matches getOffsetY, which measures
        // child 1 in that case.
        int startPosition = position == 0 ? (position + 1) : position;
        return newCount - oldCount + startPosition - listMsg.getHeaderViewsCount();
    }

    /**
     * Get distance of move.
     * @param position
     * @return offset
     */
    private int getOffsetY(int position) {
        int offsetY = 0;
        View v;
        if (position == 0) {
            // When position is 0, the offset is taken from the second child, the same row
            // getPositionInNewCursor counts from.
            v = listMsg.getChildAt(1);
        } else {
            v = listMsg.getChildAt(0);
        }
        if (null != v) {
            offsetY = v.getTop();//首个可见项距离视图顶部的值。
        }
        return offsetY;
    }

    /**
     * Setup views.
     */
    private void setupViews() {
        bottomBar = (ChatBottomBar) findViewById(R.id.chat_bottom_bar);
        bottomBar.setChatBottomBarListener(this);

        listMsg = (XListView) findViewById(R.id.chat_lv_msg);
        mAdapter = new MsgAdapter(this);
        listMsg.setItemsCanFocus(false);
        listMsg.setAdapter(mAdapter);
        // Pulling down loads older messages. onLoadMore only stops the footer, since pull-load is
        // disabled below.
        listMsg.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                ChatMsgActivity.this.onRefresh();
            }

            @Override
            public void onLoadMore() {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listMsg.stopLoadMore();
                    }
                }, 0);
            }
        });

        //设置触摸后隐藏键盘
        listMsg.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        // Stops voice playback when the playing row scrolls out of view.
        listMsg.setOnScrollListener(new MsgOnScrollListener());
        listMsg.setPullRefreshEnable(true);
        listMsg.setPullLoadEnable(false);

        W3sResizeRelativeLayout w3sResizeRelativeLayout = (W3sResizeRelativeLayout) findViewById(R.id.w3s_resize_layout);
        w3sResizeRelativeLayout.setOnResizeListener(new W3sResizeRelativeLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldw, int oldh, W3sResizeRelativeLayout.KeyboardState state) {
                if (state != null) {
                    // The 120 ms delay lets the resized layout settle before jumping to the last
                    // row, and the jump happens only when there is more than one message.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null && msgArray != null&&msgArray.size()>1) {
                                listMsg.setSelection(listMsg.getCount() - 1);
                            }
                        }
                    }, 120);

                }
            }
        });
    }

    /**
     * On refresh data set.
     */
    private void onRefresh() {
        // A group with a known room and a network connection reads the local store on the first
        // call. On later calls it asks the server for history when the local store reports a break
        // point for this chat, and otherwise reads the local store again. Offline groups, groups
        // without a room record and single chats always read the local store.
        if (ChatEntity.ChatType.MULTI.equals(conversationType)) {
            RoomEntity roomEntity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(mW3account);
            if (null != roomEntity && (NetworkUtils.isConnectivityAvailable())) {
                if (isFirstIn) {
                    isFirstIn = false;
                    loadHistoryMsgsFromDB();
                } else {//从db加载时已经判断有断点，故断点判断放上面
                    if (MsgDbHelper.getInstance().checkMsgHasBreakPointByChatId(mChatId)) {
                        //加载断点前的数据
                        if(!isQueryMoreMsgs){
                            // Flag and request go together, so repeated pulls during a server
                            // request don't start another one.
                            isQueryMoreMsgs = true;
                            loadMultiHistoryMsgs(lastRequestTime);
                        }
                    } else {
                        loadHistoryMsgsFromDB();
                    }
                }
            } else {
                loadHistoryMsgsFromDB();
            }
        }else if(ChatEntity.ChatType.SINGLE.equals(conversationType)){
            loadHistoryMsgsFromDB();
        }
    }

    /**
     * Load history data from database.
     */
    private void loadHistoryMsgsFromDB(){
        // Posted with zero delay so the query starts after the current handler work. The
        // isQueryMoreMsgs guard drops a request while another page is still loading.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isQueryMoreMsgs) {
                    isQueryMoreMsgs = true;
                    mConversationMsgListAsyncTask.execute(MESSAGE_LIST_QUERY_MORE_TOKEN);
                }
            }
        }, 0);
    }

    /**
     * Load multi history msgs.
     * @param queryTime last request time.
     */
    private void loadMultiHistoryMsgs(String queryTime){
        // The outcome comes back on mHandler as HandlerRoomHistoryMsgs.WHAT_NOTIFY_UI_CHANGE, with
        // arg1 holding REQUEST_HISTORY_MSG_SUCCEED or REQUEST_HISTORY_MSG_FAILED.
        if (roomHistoryMsgs == null) {
            roomHistoryMsgs = new HandlerRoomHistoryMsgs(this);
        }
        if (defaultRoomMsg == null) {
            buildDefaultRoomMsg();
        }
        if (defaultRoomMsg == null) {
            LogTools.e(LOG_TAG, "buildDefaultRoomMsg faild!");
            return;
        }
        roomHistoryMsgs.execute(defaultRoomMsg,mHandler,queryTime);
    }

    /**
     * Build default room message.
     * @return null if the room info was filled in, otherwise the unfilled default message
     */
    private RoomMessage buildDefaultRoomMsg() {
        // The field is always set after this call. Room type, id and name are filled in only when
        // a room record is found, and the record is looked up by id only if none is cached yet.
        if (null == defaultRoomMsg) {
            defaultRoomMsg = new RoomMessage();
        }
        if (null == multiChatGroupVO) {
            multiChatGroupVO = RoomDbHelper.getInstance().queryRoomInfoByRoomId(mW3account);// 根据群id去查询群room
        }
        RoomMessage message;
        if (null != multiChatGroupVO) {
            defaultRoomMsg.setChatType(ChatEntity.ChatType.MULTI);
            defaultRoomMsg.setRoomId(multiChatGroupVO.roomId);
            defaultRoomMsg.setRoomName(multiChatGroupVO.roomName);
            message = null;
        } else {
            message = defaultRoomMsg;
        }
        return message;
    }

    public Handler getHandler(){
        return mHandler;
    }
    
    /**
     * Handle attachment actions of the bottom bar.
     */
    @Override
    public void onAttachment(int code) {
        if (isSdCardCanUse()){
            switch (code) {
                case 273:
                    // 选择图片
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent,
                            getString(R.string.chooser)), code);

                    break;
                case 546:
                    // 拍照
                    takePicture();
                    break;
                case 819:
                    MsgHandler.getInstance().startSendVCard(this, mChatId, nickName,conversationType);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Is there enough space on the sdcard?
     * @return boolean, enough true, or false.
     */
    private boolean isSdCardCanUse(){
        // Free space is measured on the parent directory of the image directory, and anything
        // below MIN_SD_FREESIZE shows a toast.
        String filePath = new File(Utils.getImageDir()).getParent();
        if(FileUtils.getFreeBytes(filePath)<MIN_SD_FREESIZE){
            ToastFactory.makeText(this, R.string.sdcard_full).show();
            return false;
        }
        return true;
    }

    private void takePicture() {
        startActivityForResult(buildTakePicIntent(), 546);

    }

    private Intent buildTakePicIntent() {
        // The file is named after the current time in milliseconds, as "<millis>.jpg".
        // EXTRA_OUTPUT makes the camera write there, so the result is read from tempImgFile, not
        // from the returned intent.
        Utils.clearCache();
        tempImgFile = new File(Utils.getImagePath(System.currentTimeMillis()+".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImgFile));
        return intent;
    }

    private void realSendMessage(MsgEntity msg,boolean needCallback) {
        // Uses the stored conversation, or builds one when none is stored. It records the message
        // as the conversation's last one before handing both as JSON to XmppImHandler.
        ConversationEntity chat = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(msg.conversationId);
        if(chat==null){
            chat= ConversationHandler.getInstance().getChat(msg.conversationId,msg.conversationType);
        }
        ConversationDbHelper.getInstance().updateSendLastmsg(chat, msg);
        XmppImHandler.getInstance().realSendMessage(chat.toJson(),msg.toJson(),needCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A landscape value is rewritten as portrait before the superclass sees the configuration.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
            newConfig.setTo(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored, and only the superclass is called.
        if (resultCode == RESULT_OK) {
            String uriStr;
            switch (requestCode) {
                case 273:
                    Uri uri = intent.getData();
                    uriStr = UriUntils.getPath(this, uri);
                    // Only a path ending in jpg, png, gif, bmp or jpeg is sent, so "/a/b.jpg"
                    // gives subType "jpg". The comparison is case-sensitive, and a null path or a
                    // path without a dot gives an empty subType. Both lead to the hint toast.
                    int index = uriStr == null ? -1 : uriStr.lastIndexOf('.');
                    String subType = "";
                    if (index != -1) {
                        subType = uriStr.substring(index + 1);
                    }
                    if (subType.equals("jpg") || subType.equals("png") || subType.equals("gif") || subType.equals("bmp")||subType.equals("jpeg")) {
                        sendImage(uriStr);
                    } else {
                        ToastFactory.showToast(this, getString(R.string.choose_pic_tip), 0);
                    }
                    break;

                case 546:
                    if (null != tempImgFile && tempImgFile.exists()) {
                        uriStr = tempImgFile.getAbsolutePath();
                        // Connecting the scanner makes PicScannerClient scan tempImgFile once the
                        // connection is up.
                        scanner.connect();
                        sendImage(uriStr);
                    } else {
                        ToastFactory.showToast(this, getString(R.string.error_takepic_filenotfound), 0);
                    }
                    break;
                case CODE_REQUEST_TASKPIC:
                    boolean isReTakePic = intent.getBooleanExtra("reTakePic", false);
                    if (isReTakePic) {
                        takePicture();
                    } else {
                        uriStr = intent.getStringExtra("img_path");
                        if (TextUtils.isEmpty(uriStr)) {
                            ToastFactory.showToast(this, getString(R.string.error_load_image_fail), 0);
                        } else {
                            sendImage(uriStr);
                        }

                    }
                    break;
                case CODE_REQUEST_CHATDETAIL:
                    finish();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The message is saved before anything else. SEND_MSG then routes it through the observer, and
     * that path adds it to the list. The upload starts only after that. Upload results reach
     * mHandler as what 1 or 2, and MsgHandler updates the entry in uploadPhotos.
     */
    private void sendImage(String path) {
        if (isSdCardCanUse()){
            MsgEntity imgMsg = MsgHandler.getInstance().buildMsg(XmppMessageUtil.buildImageMessageContent(path, "edm", null), MessageType.FILE_IMAGE.getValue(), mChatId, mChat.conversationType, mW3account);
            // An empty sender means no message could be built, so nothing is saved or sent.
            if (TextUtils.isEmpty(imgMsg.msgSender)) {
                return;
            }
            boolean isSave = MsgDbHelper.getInstance().save(imgMsg);

            if (isSave) {
                imgMsg.handlerMsgType = MsgObservable.HandlerMsgType.SEND_MSG;
                MsgObserveControll.getInstance().notifyChange(imgMsg);
                uploadManager.registerDataSetObserver(MsgHandler.getInstance().upload(path,"hw_common_iresource",imgMsg,uploadPhotos,uploadManager),new MPChatUploadObserver());
            } else {
                LogTools.e(LOG_TAG, "sendImage failed, insert Msg to db failed!");
            }
        }
    }

    @Override
    protected void onStop() {
        // Pairs with onStart: the current chat id is set only while this screen is visible.
        W3mApp.getInstance().resetCurChatId();
        MsgDbHelper.getInstance().updateLastMsg(mChatId);
        super.onStop();
    }

    @Override
    protected void onStart() {
        W3mApp.getInstance().setCurChatId(mChatId);
        super.onStart();
    }

    @Override
    protected void onPause() {
        if(bottomBar!=null) {
            // Runs on a background thread: it stops any recording and deletes the conversation
            // record when it holds no messages at all.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bottomBar.stopRecord();
                    /*
                     * 如果会话没有消息，则直接删除，还原
                     */
                    if(!TextUtils.isEmpty(mChatId)){
                        MsgEntity msgEntity = MsgDbHelper.getInstance().queryLastMsg(mChatId);
                        if(msgEntity==null&&mChat!=null){
                            ConversationDbHelper.getInstance().delete(mChat);
                        }
                    }
                }
            }).start();
        }
        // Voice playback stops whenever the screen pauses.
        VoicePlay.getInstance(Common.getVoiceType()).stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(scanner!=null){
            scanner.disconnect();
        }
        if(observer!=null){
            // Unregistering the observer and nulling msgArray together stop late callbacks:
            // checkDataValid rejects events once msgArray is null.
            MsgObserveControll.getInstance().unregisterObserver(observer);
        }
        msgArray.clear();
        msgArray=null;
        unRegistCloseReceiver();
        unRegistRoomInfoChangedReceiver();
        W3mApp.getInstance().resetCurChatId();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect r = new Rect();
        bottomBar.getGlobalVisibleRect(r);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            if (!r.contains(x, y)) {
                bottomBar.resetState();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Accepts a message only while the list, adapter and data all exist and the message is
     * non-null.
     */
    private boolean checkDataValid(MsgEntity msg) {
        if ((null == listMsg) || (null == mAdapter)|| (null == msgArray)) {
            return false;
        }
        if (msg == null) {
            return false;
        }
        return true;
    }


    /**
     * Resend a message.
     * @param msg message holding the entity to resend
     */
    private void doResendMessage(Message msg) {
        // Resends only a message whose packetId is in the adapter's map at an index within
        // msgArray. The state is set to SENDING and saved by packetId before anything is sent. An
        // image without a doc id is uploaded again from the path in its content, while every other
        // message goes straight to realSendMessage.
        MsgEntity resendMsg = (MsgEntity) msg.obj;
        Map<String, Integer> msgMap = mAdapter.getMsgMap();
        if (msgMap.containsKey(resendMsg.packetId)) {
            int index = msgMap.get(resendMsg.packetId);
            if (index >= 0 && index < msgArray.size()) {
                resendMsg.msgSendState = State.SendState.SENDING.name();

                boolean isUpdate = MsgDbHelper.getInstance().updateMsgByPacketId(resendMsg);
                if (isUpdate) {
                    /**更新内存中的数据*/
                    resendMsg.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    MsgObserveControll.getInstance().notifyChange(resendMsg);

                    /**如果不是文本消息，还存在上传图片情况*/
                    String resendMsgType = resendMsg.msgType;
                    if (MessageType.FILE_IMAGE.getValue().equals(resendMsgType)) {
                        String docId = resendMsg.msgDocId;
                        if (TextUtils.isEmpty(docId)) {
                            uploadManager.registerDataSetObserver(MsgHandler.getInstance().upload(XmppMessageUtil.getPathFromImageMessageContent(resendMsg.msgContent),"hw_common_iresource",resendMsg,uploadPhotos,uploadManager),new MPChatUploadObserver());
                        } else {
                            //根据状态重发
                            realSendMessage(resendMsg,true);
                        }
                    } else {
                        //根据状态重发
                        realSendMessage(resendMsg,true);
                    }
                } else {
                    LogTools.e(LOG_TAG, "handleMessage [WHAT_RESEND_MSG], update Msg state to sending failed!");
                }
            }
        }
    }

    private void doReceiverOrSendNewMessage() {
        notifyDataSetChanged(true);
    }


    /**
     * 更新页面数据
     * @param selectionLastMsg 是否选择最后一条
     */
    public void notifyDataSetChanged(boolean selectionLastMsg) {
        // Nothing happens while finishing. Example: with 20 messages and last visible position 12,
        // 20 >= 12, so the selection moves to row 19.
        if (this.isFinishing()) {
            return;
        }
        mAdapter.setData(msgArray);
        mAdapter.notifyDataSetChanged();
        if (selectionLastMsg) {
            int lastItemVisible = listMsg.getLastVisiblePosition();
            if ((msgArray.size()) >= lastItemVisible) {
                listMsg.setSelection(msgArray.size() - 1);
            }
        }
    }


    @Override
    public void onViewTouched() {
        // Jumps to the last row only when there is more than one message.
        if (listMsg != null && msgArray != null && msgArray.size() > 1) {
            listMsg.setSelection(listMsg.getCount() - 1);
        }
    }

    /**
     * A local "com.huawei.close.chat" broadcast closes this screen, whatever its state.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatMsgActivity.this.finish();
        }
    };

    private void registCloseReceiver(){
        IntentFilter filter = new IntentFilter("com.huawei.close.chat");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
    }
    private void unRegistCloseReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }


    private void registRoomInfoChangedReceiver() {
        IntentFilter filter = new IntentFilter("com.huawei.roomInfo.change");
        LocalBroadcastManager.getInstance(this).registerReceiver(roomInfoChangedReceiver, filter);
    }


    private void unRegistRoomInfoChangedReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(roomInfoChangedReceiver);
        // The receiver is set to null after unregistering, so it cannot be registered again on
        // this instance.
        roomInfoChangedReceiver = null;
    }

    /**
     * Only a group chat whose id matches "RoomId" (ignoring case) refreshes its title and bars.
     */
    private BroadcastReceiver roomInfoChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ChatEntity.ChatType.MULTI.equals(conversationType)) {
                if (mChat.conversationId.equalsIgnoreCase(intent.getStringExtra("RoomId"))) {
                    setDisplayContent();
                }
            }
        }
    };

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper. Every
     * list change in this class goes through here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (null != msg) {
                switch (msg.what) {
                    case 1://上传图片成功回调
                        MsgHandler.getInstance().imageUploadSucceed(msg, uploadPhotos);
                        break;
                    case 2://上传图片失败回调
                        MsgHandler.getInstance().imageUploadFailed(msg, uploadPhotos);
                        break;
                    case WHAT_DELETE_MSG:
                        // The list is refreshed only when MsgHandler reports an index of 0 or
                        // more, and the scroll position is left as it is.
                        if (MsgHandler.getInstance().doDeleteMessage(msg, msgArray) >= 0) {
                            notifyDataSetChanged(false);
                        }
                        break;
                    case WHAT_RESEND_MSG:
                        doResendMessage(msg);
                        break;
                    case WHAT_ADD_NEW_MSG:
                        doReceiverOrSendNewMessage();
                        break;
                    case WHAT_UPDATE_NEW_MSG:
                        if (MsgHandler.getInstance().doUpdateMessage(msg, msgArray,listMsg,mAdapter)>= 0) {
                            notifyDataSetChanged(false);
                        }
                        break;
                    case WHAT_UPDATE_IMAGE_MSG:
                        if (MsgHandler.getInstance().doUpdateMessage(msg, msgArray,listMsg,mAdapter)>= 0) {
                            notifyDataSetChanged(false);
                        }
                        break;
                    case WHAT_GET_UPLOAD_PATH:
                        String message = String.valueOf(msg.obj);
                        sendImage(message);
                        break;
                    case HandlerRoomHistoryMsgs.WHAT_NOTIFY_UI_CHANGE://群历史消息请求回调
                        switch (msg.arg1) {
                            case REQUEST_HISTORY_MSG_SUCCEED:
                                // Server history succeeded, so a page is read from the local store
                                // using the current cursor.
                                mConversationMsgListAsyncTask.execute(MESSAGE_LIST_QUERY_TOKEN);
                                break;
                            case REQUEST_HISTORY_MSG_FAILED:
                                Toast.makeText(ChatMsgActivity.this, R.string.request_server_fail, Toast.LENGTH_SHORT).show();
                                // On failure a toast is shown and a single message is read, so the
                                // pull ends without a full page.
                                mConversationMsgListAsyncTask.execute(MESSAGE_ONE_QUERY_TOKEN);
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        }
        ;
    };

    class PicScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * Called after scanner.connect() in onActivityResult, and it scans the photo just taken.
         */
        public void onMediaScannerConnected() {
            scanner.scanFile(tempImgFile.getAbsolutePath(), "image/*");
        }

        public void onScanCompleted(String path, Uri uri) {
            // Disconnects once the scan is done, so each photo needs a new connect().
            scanner.disconnect();
        }
    }

    private class MsgOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * Example: with first visible 10 and 8 visible rows, a playing row at position 5 or 19 is
         * stopped, while 10 through 18 keeps playing.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int position = VoicePlay.getInstance(Common.getVoiceType()).getLastPosition();
            if (position >= 0 && (position < firstVisibleItem || position > (firstVisibleItem + visibleItemCount))) {
                VoicePlay.getInstance(Common.getVoiceType()).stop();
            }
        }
    }

    /**
     * Each callback first lets the base class handle the event, then drops it unless it belongs to
     * this chat and the list still exists, and finally posts it to mHandler.
     */
    private class MyMsgObserver extends MsgObserver {
        @Override
        public void onReceiveMsg(MsgEntity msg) {
            super.onReceiveMsg(msg);
            if(isChatIdValid(msg)&&checkDataValid(msg)){
                addNewMsg2List(msg);
            }
        }

        @Override
        public void onSendMsg(MsgEntity msg) {
            super.onSendMsg(msg);
            if(isChatIdValid(msg)&&checkDataValid(msg)){
                addNewMsg2List(msg);
            }
        }

        @Override
        public void onUpdateMsg(MsgEntity msg) {
            super.onUpdateMsg(msg);
            if(isChatIdValid(msg)&&checkDataValid(msg)){
                mHandler.obtainMessage(WHAT_UPDATE_NEW_MSG, msg).sendToTarget();
            }
        }

        @Override
        public void onDeletMsg(MsgEntity msg) {
            super.onDeletMsg(msg);
            if(isChatIdValid(msg) && checkDataValid(msg)){
                // Deletion changes the list through mHandler and the stored record right away,
                // through the single-chat or room variant.
                mHandler.obtainMessage(WHAT_DELETE_MSG, msg).sendToTarget();
                //更新数据库状态
                if (ChatEntity.ChatType.SINGLE.equals(conversationType)) {
                    MsgHandler.getInstance().updateDeleteMsg(msg);
                } else {
                    MsgHandler.getInstance().updateDeleteRoomMsg(msg);
                }
            }
        }

        @Override
        public void onResendMsg(MsgEntity msg) {
            super.onResendMsg(msg);
            if(isChatIdValid(msg) && checkDataValid(msg)){
                mHandler.obtainMessage(WHAT_RESEND_MSG, msg).sendToTarget();
            }
        }

        @Override
        public void onUpdateImageMsg(MsgEntity msg) {
            super.onUpdateImageMsg(msg);
            if(isChatIdValid(msg) && checkDataValid(msg)){
                mHandler.obtainMessage(WHAT_UPDATE_IMAGE_MSG, msg).sendToTarget();
            }
        }

    }


    /**
     * Queries the message store for the given token and feeds the list into parserResult, then
     * clears the query guard.
     */
    private class ConversationMsgListAsyncTask extends DBAsyncTask<Integer, Void, List<MsgEntity>> {


        @Override
        protected List<MsgEntity> doInBackground(Integer params) {
            MsgDbHelper msgDbHelper = MsgDbHelper.getInstance();
            List<MsgEntity> msgEntities = null;
            switch (params) {
                case MESSAGE_LIST_QUERY_TOKEN:
                case MESSAGE_LIST_QUERY_MORE_TOKEN://查询更多消息
                    // The list and "more" tokens run the same query. Which page comes back depends
                    // on mLastId for single chats and lastRequestTime for group chats.
                    msgEntities = msgDbHelper.queryMsgByLocal(conversationType, mLastId,lastRequestTime, mChatId, PAGE_COUNT);
                    break;
                case MESSAGE_ONE_QUERY_TOKEN:
                    msgEntities = msgDbHelper.queryOneMsg(mChatId);
                    break;
                default:
                    break;
            }
            return msgEntities;
        }

        @Override
        protected void onPostExecute(List<MsgEntity> result) {
            parserResult(result);
            // Cleared after parsing, because parserResult reads the flag to choose between
            // prepending and replacing.
            isQueryMoreMsgs = false;
            /**
             * 群聊中被踢出或群已解散时，隐藏输入工具栏
             */
            if (multiChatGroupVO != null) {
                if ((multiChatGroupVO.isKiched||multiChatGroupVO.isDismiss)&&ChatEntity.ChatType.MULTI.equals(conversationType)) {
                    hideBottomAndSetting();
                } else {
                    showBottomAndSetting();
                }
            }
            if (listMsg != null) {
                // Ends both pull indicators, whatever the query returned.
                listMsg.stopLoadMore();
                listMsg.stopRefresh();
            }
        }
    }

    /**
     * Send action of todo apply
     */
    private void sendTodoUrgeMsg() {
        if (null != todoUrgeModel && isSendTodoUrge) {
            // The urge's JSON is looked up in this chat first, so reopening the same urge doesn't
            // send a duplicate.
            MsgEntity qureyMsg = MsgDbHelper.getInstance().getMsgByContentAndChatId(JsonUtils.parseObject2Json(todoUrgeModel), mChatId);
            if (qureyMsg != null) {//已经点击过了，则消息存储过了
                isSendTodoUrge = false;
                LogTools.w("ChatMsgActivity", "msg is exist, wont send msg!");//点击多次的话，则不需要每次都发送消息
            } else {

                sendMessage(MessageType.TODO.getValue(), JsonUtils.parseObject2Json(todoUrgeModel));
                isSendTodoUrge = false;
            }
        }
    }

    @Override
    public void sendMessage(String msgType, String content) {
        if (isSdCardCanUse()){
            MsgEntity msg = MsgHandler.getInstance().buildMsg(content,msgType,mChatId,mChat.conversationType,mW3account);
            if (TextUtils.isEmpty(msg.msgSender)) {
                return;
            }
            boolean isSave = MsgDbHelper.getInstance().save(msg);
            if (isSave) {
                msg.handlerMsgType = MsgObservable.HandlerMsgType.SEND_MSG;
                MsgObserveControll.getInstance().notifyChange(msg);
                realSendMessage(msg,true);
            } else {
                LogTools.e(LOG_TAG, "sendMessage failed, insert Msg to db failed!");
            }
        }
    }


    /**
     * 会话内图片消息监听
     */
    class MPChatUploadObserver extends MPUploadObserver {
        @Override
        public void onProgress(Uploader uploader, int i) {
            LogTools.p(LOG_TAG, "[Method:onProgress]  docId:" + uploader.getDocId() + ",progress:" + i);
            Message message = mHandler.obtainMessage();
            message.what = 0;
            message.obj = uploader;
            message.arg1 = i;
            mHandler.sendMessage(message);
        }

        @Override
        public void onSuccess(Uploader uploader) {
            LogTools.p(LOG_TAG, "[Method:downloadSuccess]  docId:" + uploader.getDocId() + ",completeSize:" + uploader.getCompleteSize() + ",fileSize:" + uploader.getFileSize());
            mHandler.obtainMessage(1, uploader).sendToTarget();
        }

        @Override
        public void onFailed(Uploader uploader, int errorCode, String errorMessage) {
            LogTools.p(LOG_TAG, "[Method:downloadFailure]  docId="+uploader.getDocId()+",errorCode:"+errorCode+",errorMsg:"+errorMessage);
            mHandler.obtainMessage(2, uploader).sendToTarget();
        }
    }



}
