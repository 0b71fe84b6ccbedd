/*
 * Shows the chat page for one subscription service: it loads the newest stored messages into an
 * XListView through PubsubMessageAdapter, pages in older ones on pull-to-refresh, sends text and
 * image messages as XMPP commands, and runs the actions of the service's bottom menu. Sends,
 * receives, state updates and deletions all flow through MsgObserveControll: a change is announced
 * there, MyMsgObserver turns it into a message for handler, and handleMessage edits
 * chatMsgEntityList and refreshes the adapter on the main thread. A CCInterceptor, when present,
 * may take over receiving, sending, photo sending and menu clicks. Setup runs from onCreate into
 * onNewIntent in a fixed order (title bar, intent parameters, views, listeners), because each step
 * reads fields the previous one filled. ScreenStateReceiver lets a new intent that follows a
 * screen-off skip the rebuild, and also reloads or closes the page on the clear-messages and
 * unsubscribe broadcasts.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.hwa.android.mobstat.StatService;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.task.W3SBaseAsyncTask;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.commom.util.Notifier;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.commom.util.ToastFactory;
import com.huawei.it.w3m.im.commom.util.UriUntils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.util.initialize.GlobalInitializer;
import com.huawei.it.w3m.im.commom.widget.BottomMenuBar;
import com.huawei.it.w3m.im.commom.widget.ChatBottomBar;
import com.huawei.it.w3m.im.commom.widget.W3sResizeRelativeLayout;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.observe.MsgObserver;
import com.huawei.it.w3m.im.subscription.adapter.PubsubMessageAdapter;
import com.huawei.it.w3m.im.subscription.cc.CCInterceptor;
import com.huawei.it.w3m.im.subscription.common.JsonParse;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.connector.BottomMenuBarListener;
import com.huawei.it.w3m.im.subscription.connector.ChatBottomBarListener;
import com.huawei.it.w3m.im.subscription.connector.IMenuDialogAction;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.db.WhiteListDBHelper;
import com.huawei.it.w3m.im.subscription.entity.BottomMenuBarEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.subscription.task.ClickMenuGetPushMessageTask;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.it.w3m.im.xmpp.action.XmppPubSubAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.appmanager.AppManager2;
import com.huawei.w3.appmanager.OpenResult;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.edm.upload.MPEDMUploadParams;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.upload.MPUploadManager;
import com.huawei.w3.mobile.core.upload.Uploader;
import com.huawei.w3.mobile.core.upload.observe.MPUploadObserver;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.FileUtils;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MDMUtils;
import com.huawei.w3.mobile.core.utility.MPUtils;
import com.huawei.w3.mobile.core.utility.NetworkUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;
import com.huawei.w3.mobile.core.widget.dialog.IDialog;
import com.huawei.w3.mobile.core.widget.dialog.MPDialogFactory;
import com.huawei.w3.osgi.HostAppUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明 服务号聊天页面（点击消息列表中服务号可跳转到此页面）
 */
public class PublicNoChatListActivity extends MPFragmentActivity implements BottomMenuBarListener, IMenuDialogAction, ChatBottomBarListener {
    /**
     * Process-wide flag: initParams sets it to true and onDestroy sets it to false, so other code
     * can test whether a service chat page is alive.
     */
    public static boolean IS_PUBSUB = false;

    // ------------------------------------------------------- Fields start
    private final String TAG = PublicNoChatListActivity.class.getSimpleName();
    /**
     * Database _id of the oldest loaded message; the paging query in PubsubTask only selects rows
     * with a smaller _id, so this bound moves back with each page. getDataByFunction sets it
     * first, then each PubsubTask page does.
     */
    private long lastMsgIndex = 0;

    // ------- View
    private ClipboardManager mClipboardManager;
    /**
     * Filled by initTitleBar; handleIntent writes the service name into it, so initTitleBar has to
     * run first.
     */
    private TextView mTitleText;
    /**
     * The details button; doGoneView hides it for a blacklisted service, and showMenuOrInfoIcon or
     * doGoneView show it again.
     */
    private MPImageButton mRightButton;
    /**
     * Pull-to-refresh list; load-more is turned off in initViews, so only the pull-down path loads
     * data.
     */
    private XListView xListView;
    private ChatBottomBar bottomInputBar;
    /**
     * Root layout whose resize callback, set in setListener, scrolls the list to the bottom when
     * the keyboard state changes.
     */
    private W3sResizeRelativeLayout w3sResizeRelativeLayout;
    // ------- View

    // ------- Controller
    private MsgDbHelper mMsgsHelper;
    // ------- Controller

    // ------- Other
    private List<PubsubMessageEntity> chatMsgEntityList = new ArrayList<PubsubMessageEntity>();
    /**
     * Conversation id of this chat. It comes from the "chatId" extra or the node id, and
     * gotoPubView and getDataByFunction may replace it with the id of a matching stored
     * conversation.
     */
    private String chatId;
    /**
     * JSON of the form {"messages":[...]} built by getDataByFunction and parsed by
     * loadListViewData in initViews; it stays null when handleIntent finds no service entity or
     * the query returns no list.
     */
    private String listDataJsonStr;
    /**
     * Menu items parsed from the service's menuText; when null or empty, setMenu hides the menu
     * area and bottomMenuBar stays null.
     */
    private List<BottomMenuBarEntity> menuEntityList;
    private BottomMenuBar bottomMenuBar;
    /**
     * Only one observer is registered at a time: onNewIntent unregisters the old one before it
     * registers a new one, and onDestroy unregisters the last.
     */
    private MyMsgObserver observer;
    private PubsubMessageAdapter mAdapter;
    /**
     * Registered on the application context in onCreate and unregistered from the same context in
     * onDestroy; its ScreenState flag also steers onNewIntent.
     */
    private ScreenStateReceiver mScreenStateReceiver;
    // ------- Other
    // ------------------------------------------------------- Fields end

    // ------------------------------------------------------- Inner class start
    private class PubsubTask extends AsyncTask<Void, Void, List<MsgEntity>> {

        /**
         * Runs the query on a background thread; onPostExecute then changes the adapter on the
         * main thread.
         */
        @Override
        protected List<MsgEntity> doInBackground(Void... params) {
            // Builds "t_conversation_id = ? and _id < ? and soft_delete = ?", bound to chatId,
            // lastMsgIndex and "0". Ordered newest first with a limit of 10, it returns up to ten
            // non-deleted messages that are older than the ones shown, e.g. the rows with _id
            // below 57 when lastMsgIndex is 57.
            StringBuilder sb = new StringBuilder();
            sb.append("t_conversation_id").append(" = ? and ");
            sb.append("_id").append(" < ? and ");
            sb.append("soft_delete").append(" = ?");
            return MsgDbHelper.getInstance().findAll(
                    sb.toString(),
                    "order by msg_send_time desc limit 10",
                    new String[] { chatId,  lastMsgIndex + "", "0" });
        }

        @Override
        protected void onPostExecute(List<MsgEntity> result) {
            try {
                // An empty page ends here, so neither the list nor lastMsgIndex changes and no
                // first-page toast is shown.
                if (result == null || result.size() == 0) {
                    return;
                }
                // The rows are sorted by send time descending, so the last row is the oldest of
                // this page, and its Id becomes the bound for the next pull.
                lastMsgIndex = result.get(result.size() - 1).Id;
                ArrayList<MsgEntity> msgs = new ArrayList<MsgEntity>(result.size());
                msgs.addAll(result);

                JSONArray jsonArray;
                JSONObject jsonObject;

                int size;
                jsonArray = new JSONArray();
                size = msgs.size();
                JSONObject msgDataJson = new JSONObject();
                // Each non-null content must be a JSON object; contentType, msgSender and the
                // packet id as "id" are added to it, and "business" messages also get CreateTime
                // from msgSendTime. One content that is not JSON throws, and the catch below drops
                // the whole page.
                for (int i = 0; i < size; ++i) {
                    MsgEntity message = msgs.get(i);
                    String content = message.msgContent;

                    if (content != null) {
                        jsonObject = new JSONObject(content);
                        jsonObject.put("contentType", message.contentType);
                        jsonObject.put("msgSender", message.msgSender);
                        jsonObject.put("id", message.packetId);
                        if ("business".equals(message.msgType)) {
                            jsonObject.put("CreateTime", message.msgSendTime);
                        }
                        jsonArray.put(jsonObject);
                    }
                }
                msgDataJson.put("messages", jsonArray);
                String msgdata = msgDataJson.toString();
                // The "insertToListViewHeader" mode of the parser merges the parsed messages with
                // the adapter's current list, and the result replaces the adapter data.
                List<PubsubMessageEntity> newListData = JsonParse.jsonParseForChatList("insertToListViewHeader", mAdapter.getChatMsgEntityList(),
                        msgdata);
                if (newListData != null && !newListData.isEmpty()) {
                    mAdapter.setData(newListData);
                    // Both steps go through handler: LISTVIEW_SELECTION carries size, the number
                    // of rows fetched, as the row to select, and UPDATE_LIST then calls
                    // notifyDataSetChanged.
                    Message msg = handler.obtainMessage();
                    msg.what = LISTVIEW_SELECTION;
                    msg.obj = size;
                    handler.sendMessage(msg);
                    handler.obtainMessage(UPDATE_LIST).sendToTarget();
                }
                // size counts every fetched row, including those with null content, so a page of
                // zero or one row after the empty check shows the first-page toast.
                if (size <= 1) {
                    Message message = Message.obtain();
                    message.what = TOAST_TIP_SHOW;
                    message.obj = getResources().getString(R.string.w3s_first_page);
                    handler.sendMessage(message);
                }
            }
            catch (JSONException e) {
                LogTools.e(TAG, e);
            }
        }
    }

    /**
     * Turns each MsgObserveControll callback into a handler message, so every list change is made
     * inside handleMessage on the main thread.
     */
    private class MyMsgObserver extends MsgObserver {
        @Override
        public void onReceiveMsg(MsgEntity msg) {
            super.onReceiveMsg(msg);
            // Received messages reach the list only when there is no interceptor or the
            // interceptor returns false.
            if (ccInterceptor == null || !ccInterceptor.receiveMessage(msg)) {//如果没有进入会话监听，或者进入会话监听返回为false，更新聊天消息
                handler.obtainMessage(HAS_NEW_MESSAGE, msg).sendToTarget();
            }
        }

        @Override
        public void onSendMsg(MsgEntity msg) {
            super.onSendMsg(msg);
            // A sent message is added to the list at once and again by HAS_NEW_MESSAGE; the second
            // doPublicMsg finds the same packetId and returns, so the row appears once.
            doPublicMsg(msg);
            handler.obtainMessage(HAS_NEW_MESSAGE, msg).sendToTarget();
        }

        @Override
        public void onUpdateMsg(MsgEntity msg) {
            super.onUpdateMsg(msg);
            // Send-state changes go to reFreshSendState through GET_SEND_STATE.
            handler.obtainMessage(GET_SEND_STATE, msg).sendToTarget();
        }

        @Override
        public void onDeletMsg(MsgEntity msg) {
            super.onDeletMsg(msg);
            // Deletions go to refreshUi, which removes rows for DELETE_MSG only.
            handler.obtainMessage(DELETE_MESSAGE, msg).sendToTarget();
        }

    }

    // ------------------------------------------------------- Inner class end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before onNewIntent, which looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_service);
        GlobalInitializer.getInstance().initBundle();
        mScreenStateReceiver = new ScreenStateReceiver();

        /*
          监听屏幕状态的变化,及清除公共号消息、取消订阅
         */
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("com.huawei.w3.clear_pubsub_message.action");
        filter.addAction("com.huawei.w3.unsubscribed_message.action");
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        W3mApp.getInstance().getApplicationContext().registerReceiver(mScreenStateReceiver, filter);
        // The scanner is connected only after a camera shot; PicScannerClient then scans
        // tempImgFile.
        scanner = new MediaScannerConnection(this, new PicScannerClient());
        // ScreenState starts as true, so this first call always runs the full setup branch of
        // onNewIntent.
        onNewIntent(getIntent());
    }

    /**
     * The left button closes the page; the right button opens the service details.
     */
    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        final MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setBackgroundResource(R.drawable.title_chat_detail_info_selector);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublicNoChatListActivity.this, W3PubSubDetailsActivity.class);
                // mNodeId is read at click time, so the value that handleIntent sets later is the
                // one used.
                intent.putExtra("PUBSUB_NODE_ID", mNodeId);
                startActivity(intent);
            }
        });

        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN outside the input bar, the input bar is reset and the menu popup
        // closed. When bottomInputBar is null the Rect stays empty, contains() is false for every
        // point, and every touch counts as outside.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Rect r = new Rect();
            if (bottomInputBar != null) {
                bottomInputBar.getGlobalVisibleRect(r);
            }

            int x = (int) ev.getX();
            int y = (int) ev.getY();
            if (!r.contains(x, y)) {
                if (bottomInputBar != null) {
                    bottomInputBar.resetState();
                }
                popupWindowDismiss();
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            onUserInteraction();
        }
        // Follows the default Activity dispatch: the window gets the event first and onTouchEvent
        // is the fallback; onUserInteraction is called above for each ACTION_DOWN.
        return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
    }

    /**
     * Null-safe at both levels, because bottomMenuBar is null when the service has no menu and the
     * popup may not exist yet.
     */
    private void popupWindowDismiss() {
        if (bottomMenuBar != null) {
            PopupWindow popup = bottomMenuBar.getmPopupWindow();
            if (popup != null) {
                popup.dismiss();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Once the receiver has seen the screen turn off, the next new intent does not rebuild the
        // page and sets ScreenState back to true. Only a ScreenState of true lets the setup below run.
        if(mScreenStateReceiver != null && !mScreenStateReceiver.ScreenState){
            mScreenStateReceiver.ScreenState = true;
        }else {
            // Setup order matters: handleIntent (inside initParams) writes mTitleText, so
            // initTitleBar comes first; initViews reads menuEntityList and listDataJsonStr that
            // handleIntent filled; setListener needs the views from initViews; and CCInterceptor
            // is built after mSearchPubsubVO is known.
            setIntent(intent);
            // 设置标题
            initTitleBar();
            initParams();
            initViews();
            setListener();
            ccInterceptor = new CCInterceptor(mSearchPubsubVO);
            W3mApp.getInstance().clearAllNotification();
            // Unregistering the old observer stops repeated intents from stacking observers that
            // would each post every change to the list.
            if (observer != null) {
                MsgObserveControll.getInstance().unregisterObserver(observer);
            }
            observer = new MyMsgObserver();
            MsgObserveControll.getInstance().registerObserver(chatId, observer);
        }

    }

    /**
     * Returns true only when a stored PubsubEntity exists and is subscribed; it then looks up the
     * PUBSUB conversation whose packet_id is the node id and takes its conversationId as chatId.
     * Otherwise it returns false and fetches the service online, which opens the details page, and
     * the caller finishes this page.
     */
    private Boolean gotoPubView(String nodeId) {
        Boolean result;
        PubsubDBHelper pubManager = PubsubDBHelper.getInstance();
        PubsubEntity entityTemp = pubManager.findById(nodeId);

        boolean isSubscribed = false;
        if (entityTemp != null) {
            isSubscribed = entityTemp.isSubscribed;
        }
        if (isSubscribed) {
            result = true;
            ConversationDbHelper chatsHelper = ConversationDbHelper.getInstance();
            // --------- find chat start
            StringBuilder sb = new StringBuilder();
            sb.append("packet_id").append(" = ?");
            sb.append(" and ");
            sb.append("conversation_type").append(" = ?");
            ConversationEntity entity = (ConversationEntity) chatsHelper.findFirst(sb.toString(), new String[]{nodeId, ChatEntity.ChatType.PUBSUB});
            // --------- find chat end

            if (entity != null) {
                chatId = entity.conversationId;
            }
        } else {
            result = false;
            getOnlinePubVo(nodeId);
        }

        return result;
    }

    /**
     * The last details request sent, kept so that the next call can cancel it first.
     */
    private GetPubSubDetailRequest updatePubSubOnLineByVersionRequest;

    private void getOnlinePubVo(String result) {
        // Cancelling the pending request first leaves only the newest response able to open a
        // details page.
        MPHttpManager.cancel(updatePubSubOnLineByVersionRequest);
        updatePubSubOnLineByVersionRequest = new GetPubSubDetailRequest(GetPubSubDetailRequest.getSingleRequestParams(result));
        MPHttpManager.asyncRequest(updatePubSubOnLineByVersionRequest, new com.huawei.w3.mobile.core.http.Callback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(MPHttpResult result) {
                // The response entity is converted to PubsubEntity objects; only the first one is
                // passed on as a serializable extra, and an empty or null list opens nothing.
                List<PubsubEntity> entityList = Utils.convertObjectListByClass((List<Object>) result.getEntity(), PubsubEntity.class);
                if (entityList != null && entityList.size() != 0) {
                    PubsubEntity w3sPubsubVO = entityList.get(0);

                    Intent intent = new Intent(PublicNoChatListActivity.this, W3PubSubDetailsActivity.class);
                    intent.putExtra("PUBSUB_OBJECT_VALUE", w3sPubsubVO);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Errors go to the default error policy, which reports them on this activity.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(PublicNoChatListActivity.this));
                errorHandler.dealException(request, error);
            }
        });
    }

    /**
     * Reads the launch extras from getIntent(), which onNewIntent has just set to the same intent
     * that is passed in.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = getIntent().getExtras();
        boolean isIndonesia = false;
        // Launch arguments can come nested: the extras hold a map under "w3_bundle_args" whose
        // string entry of the same key is Base64 (NO_WRAP) JSON carrying PUBSUB_NODE_ID and
        // IS_INDONESIA_CHANNEL. A JSON error is logged, and the flag then stays false.
        if (bundle != null && bundle.containsKey("w3_bundle_args")) {
            HashMap<?, ?> mHashMap = (HashMap<?, ?>) bundle.get("w3_bundle_args");
            Map<String, String> dataMap = Utils.convertObjectMapByClass(mHashMap, String.class,
                    String.class);
            if (dataMap != null) {
                String paramStr = dataMap.get("w3_bundle_args");
                String jsonStr = new String(Base64.decode(paramStr, Base64.NO_WRAP));
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    mNodeId = jsonObj.optString("PUBSUB_NODE_ID");
                    isIndonesia = jsonObj.optBoolean("IS_INDONESIA_CHANNEL");
                } catch (JSONException e) {
                    LogTools.e(e);
                }

            }
        }

        boolean isSubscribed;
        // With the IS_INDONESIA_CHANNEL flag set, chatId starts as the node id and gotoPubView may
        // replace it; an unsubscribed service ends the page here. Without the flag, chatId comes
        // from the "chatId" extra.
        if (isIndonesia) {
            if (!TextUtils.isEmpty(mNodeId)) {
                chatId = mNodeId;
                isSubscribed = gotoPubView(mNodeId);
                if (!isSubscribed) {
                    finish();
                    return;
                }
            }
        } else {
            chatId = intent.getStringExtra("chatId");
        }
        mSearchPubsubVO = (PubsubEntity) intent.getSerializableExtra("W3SPubsubVO");
        // A null chatId ends the page; otherwise the chat is marked as current and its unread
        // counters are cleared through both the handler and the conversation table.
        if (chatId == null) {
            finish();
        } else {
            W3mApp.getInstance().setCurChatId(chatId);
            // 设置服务号消息的已读未读
            ConversationHandler.getInstance().resetUnreadNum(chatId);
            ConversationEntity mChat = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(chatId);
            if (mChat != null) {
                ConversationDbHelper.getInstance().clearUnreadMsgNumber(mChat.conversationId);
            }

            // The receiver account of every message built in buildMsg.
            mW3account = XmppUtil.format2Account(chatId);
            // When no entity came in the "W3SPubsubVO" extra, chatId is used as the pubsub id for
            // the local lookup.
            if (mSearchPubsubVO == null) {
                mSearchPubsubVO = PubsubDBHelper.getInstance().findById(chatId);
            }
            if (mSearchPubsubVO != null) {
                censusIntoPubChat(intent);
                // Outside that channel, the node id is taken from the entity itself; inside it,
                // the decoded PUBSUB_NODE_ID is kept.
                if (!isIndonesia) {
                    mNodeId = mSearchPubsubVO.pubsubId;
                }
                // 获取底部menu列表数据
                String menuDataStr = mSearchPubsubVO.menuText;
                if (!TextUtils.isEmpty(menuDataStr)) {
                    menuEntityList = JsonParse.jsonParseForBottomMenu(menuDataStr);
                }
                mTitleText.setText(mSearchPubsubVO.getPubsubName());
                // 获取消息列表数据
                listDataJsonStr = getDataByFunction();
            }
        }
    }

    /**
     * Records one statistics event named after the entry point given in "into_pub_chat_param_tag";
     * an unknown or missing tag records nothing.
     */
    private void censusIntoPubChat(Intent intent) {
        String eventId = intent.getStringExtra("into_pub_chat_param_tag");

        if ("message_pubsub_chat".equals(eventId)) {
            StatService.onEvent(this, eventId,
                    "消息列表->服务号聊天", 1, mSearchPubsubVO.getPubsubName(), true);
        } else if ("follow_list_pubsub_chat".equals(eventId)) {
            StatService.onEvent(this, eventId,
                    "已关注列表->服务号聊天", 1, mSearchPubsubVO.getPubsubName(), true);
        } else if ("pubsub_Detail_chat".equals(eventId)) {
            StatService.onEvent(this, eventId,
                    "服务号详情->服务号聊天", 1, mSearchPubsubVO.getPubsubName(), true);
        } else if ("message_scan_pubsub".equals(eventId)) {
            StatService.onEvent(this, eventId,
                    "消息列表->二维码扫描->服务号", 1, mSearchPubsubVO.getPubsubName(), true);
        }
    }

    /**
     * 处理上传结果、消息收发及列表刷新
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Every case runs on the main thread, because the handler is created while the activity is
        // constructed there; the what codes are the int fields declared further down.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_PHOTO_OK:
                    doSendImageTask(msg);
                    break;
                case UPLOAD_PHOTO_FAIL:
                    updateSendImageState(msg);
                    break;
                case TOAST_TIP_SHOW:
                    if (msg.obj != null) {
                        Toast.makeText(PublicNoChatListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case LISTVIEW_SELECTION:
                    // LISTVIEW_SELECTION must carry an Integer in obj; PubsubTask sends the number
                    // of rows it fetched.
                    int selection = (Integer) msg.obj;
                    xListView.setSelection(selection);
                    break;
                case HAS_NEW_MESSAGE:
                    // Order inside this case: getMsgType may queue HAS_RECALL_MESSAGE for a recall
                    // message, then the message is added to the list unless it is already there or
                    // soft-deleted, and then the list is refreshed and scrolled to the end.
                    MsgEntity chatMsg = (MsgEntity) msg.obj;
                    if (chatMsg != null) {
                        getMsgType(chatMsg);
                        doPublicMsg(chatMsg);
                        refreshUi(chatMsg);
                    }
                    break;
                case GET_SEND_STATE:
                    MsgEntity stateMsg = (MsgEntity) msg.obj;
                    reFreshSendState(stateMsg);
                    break;
                case HAS_RECALL_MESSAGE:
                    MsgEntity recallMsg = (MsgEntity) msg.obj;
                    recallMsg(recallMsg);
                    break;
                case DELETE_MESSAGE:
                    MsgEntity chatMsg1 = (MsgEntity) msg.obj;
                    refreshUi(chatMsg1);
                    break;
                case UPDATE_LIST:
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    return;
            }

        }
    };

    /**
     * Each call also makes a new MPUploadManager; the clear-messages broadcast calls this method
     * again.
     */
    private void initParams() {

        IS_PUBSUB = true;
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); //剪切板
        uploadManager = new MPUploadManager();
        mMsgsHelper = MsgDbHelper.getInstance();
        handleIntent(getIntent());

    }

    private void initViews() {
        // 底部隐藏布局，输入框和下方menu按钮背景
        bottomLayout = (FrameLayout) findViewById(R.id.service_bottom_bar_root);

        // 让底部menu view和 input view 交替显示的动画
        disapperAnim = AnimationUtils.loadAnimation(this, R.anim.pub_sub_bottom_menu_area_hide);
        apperAnim = AnimationUtils.loadAnimation(this, R.anim.pub_sub_bottom_menu_area_show);

        // The input bar must exist before setMenu, which puts its own toggle button into the input
        // bar's first row.
        bottomInputBar = (ChatBottomBar) findViewById(R.id.service_bottom_bar_input_view);
        bottomInputBar.setPubProerty(true);

        // 聊天输入最左侧语音与文字切换按钮
        View view = bottomInputBar.findViewById(R.id.ib_switch2record);
        // Both voice/text toggles are hidden only when the layout has them, so the null checks let
        // layouts without them still work.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = bottomInputBar.findViewById(R.id.ib_switch2text);
        if (view != null) {
            view.setVisibility(View.GONE);
        }


        // 要在menu中添加input合并后的右侧按钮，所以先添加menu
        setMenu();
        // 消息列表
        xListView = (XListView) findViewById(R.id.service_chat_list);
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setFadingEdgeLength(1);
        // 加载listview里面的数据
        chatMsgEntityList = loadListViewData(chatMsgEntityList, listDataJsonStr);
        mAdapter = new PubsubMessageAdapter(PublicNoChatListActivity.this, chatMsgEntityList);
        mAdapter.setOtherData(mSearchPubsubVO, W3mApp.getInstance().getCurrentUser().iconUrl, xListView);
        mAdapter.setMenuDialogAction(this);
        xListView.setAdapter(mAdapter);
        // Starts at the newest message, the end of the list.
        xListView.setSelection(chatMsgEntityList.size());
        w3sResizeRelativeLayout = (W3sResizeRelativeLayout) findViewById(R.id.w3s_resize_layout);
    }


    /**
     * With no menu items, the menu area is hidden and bottomMenuBar stays null. Otherwise the menu
     * bar is shown, and the input bar's first row gets a 42dp toggle area that holds a centred
     * menu button and a 1px #cccccc divider on its right edge.
     */
    private void setMenu() {
        final LinearLayout service_bottom_bar_menu_root = (LinearLayout) findViewById(R.id.service_bottom_bar_menu_root);
        if (menuEntityList == null || menuEntityList.isEmpty()) {
            service_bottom_bar_menu_root.setVisibility(View.GONE);
            return;
        }

        service_bottom_bar_menu_root.setVisibility(View.VISIBLE);
        service_bottom_bar_menu_root.setPadding(0, 0, 0, 0);
        bottomMenuBar = new BottomMenuBar(PublicNoChatListActivity.this, null, menuEntityList);
        bottomMenuBar.setChatBottomBarListener(PublicNoChatListActivity.this);
        // 菜单栏中切换到输入框的按钮
        final ImageView service_bottom_bar_menu_to_input_ib = (ImageView) findViewById(R.id.service_bottom_bar_menu_to_input_ib);

        final LinearLayout service_bottom_bar_menu_view = (LinearLayout) findViewById(R.id.service_bottom_bar_menu_layout);
        // Clearing the container first keeps a second call, from the clear-messages reload, from
        // stacking menu bars.
        service_bottom_bar_menu_view.removeAllViews();
        // 添加menu
        service_bottom_bar_menu_view.addView(bottomMenuBar);

        final TextView line = new TextView(PublicNoChatListActivity.this);
        line.setBackgroundColor(Color.parseColor("#cccccc"));
        RelativeLayout.LayoutParams linePare = new RelativeLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        linePare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // 放置切换按钮的相对布局
        final RelativeLayout relativeLayout = new RelativeLayout(PublicNoChatListActivity.this);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(Utils.dip2px(PublicNoChatListActivity.this, 42), ViewGroup.LayoutParams.WRAP_CONTENT));
        // 居中父布局
        final RelativeLayout.LayoutParams buttonPare = new RelativeLayout.LayoutParams(Utils.dip2px(PublicNoChatListActivity.this, 42), ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonPare.addRule(RelativeLayout.CENTER_IN_PARENT);
        final ImageButton service_bottom_bar_input_to_menu_ib = new ImageButton(PublicNoChatListActivity.this);
        LinearLayout.LayoutParams chatMenuImgBtnParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        service_bottom_bar_input_to_menu_ib.setLayoutParams(chatMenuImgBtnParam);
        service_bottom_bar_input_to_menu_ib.setBackgroundDrawable(null);
        service_bottom_bar_input_to_menu_ib.setScaleType(ImageView.ScaleType.CENTER);
        service_bottom_bar_input_to_menu_ib.setImageDrawable(getResources().getDrawable(R.drawable.pub_sub_bottom_input_to_menu_selector));
        final ViewGroup chatInputViewGroup = bottomInputBar;
        // Relies on the input bar's layout: child 0 of its child 0 is the row that holds the text
        // field, and the casts fail if that row is not a ViewGroup.
        final ViewGroup firstChildViewGroup = (ViewGroup) chatInputViewGroup.getChildAt(0);
        // 聊天输入框所在的行布局
        final ViewGroup sendChildViewGroup = (ViewGroup) firstChildViewGroup.getChildAt(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dip2px(PublicNoChatListActivity.this, 42), ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 10, 0);
        // 把切换按钮添加到自定义相对布局relativeLayout中
        relativeLayout.addView(service_bottom_bar_input_to_menu_ib, buttonPare);
        relativeLayout.addView(line, linePare);
        // 把自定义布局添加到索引位置0
        sendChildViewGroup.addView(relativeLayout, 0, params);
        // 不能删除xml中原有的view,但可以删除已经实例化的,这里删除原先位于首位、已经没用的view
        sendChildViewGroup.removeViewAt(1);

        // 点击切换按钮，隐藏menu布局，显示输入布局
        service_bottom_bar_menu_to_input_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowDismiss();
                setAnimationVisableToGone(PublicNoChatListActivity.this, service_bottom_bar_menu_root); // 聊天菜单menu
                setAnimationGoneToVisable(PublicNoChatListActivity.this, bottomInputBar); // 输入框
            }
        });
        // 点击切换按钮，输入框隐藏，菜单显示
        service_bottom_bar_input_to_menu_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the input bar before hiding it leaves it in its default state when it
                // comes back.
                bottomInputBar.resetState();
                setAnimationVisableToGone(PublicNoChatListActivity.this, bottomInputBar);
                setAnimationGoneToVisable(PublicNoChatListActivity.this, service_bottom_bar_menu_root);
            }
        });
    }

    /**
     * Wires the input bar callbacks, pull-to-refresh paging and the keyboard-resize scroll.
     */
    private void setListener() {
        bottomInputBar.setChatBottomBarListener(PublicNoChatListActivity.this);
        xListView.setXListViewListener(new XListView.IXListViewListener() {
            // 刷新
            @Override
            public void onRefresh() {
                // The refresh header is stopped at once, and the older page arrives later through
                // PubsubTask.onPostExecute.
                xListView.stopRefresh();
                PubsubTask task = new PubsubTask();
                task.execute();
            }

            // 加载更多
            @Override
            public void onLoadMore() {
                // Load-more is turned off in initViews, so this only stops the footer if it is
                // ever triggered.
                xListView.stopLoadMore();
            }
        });

        // 软键盘有变化时滚动到最下
        w3sResizeRelativeLayout.setOnResizeListener(new W3sResizeRelativeLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldw, int oldh, W3sResizeRelativeLayout.KeyboardState state) {
                // Any non-null keyboard state schedules the scroll; the 120 ms delay gives the
                // layout time to settle, and the adapter is null-checked because the callback may
                // run late.
                if (state != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                xListView.setSelection(mAdapter.getCount());
                            }
                        }
                    }, 120); // 需要在UI加载完一段时间后再执行滚动到底操作
                }

            }
        });
    }

    //重新刷新listview中的数据
    public List<PubsubMessageEntity> loadListViewData(List<PubsubMessageEntity> msgEntityList, String data) {
        // Clears the given list in place before the "reloadListViewData" mode parses data into it,
        // so the caller's list ends up holding only the parsed messages.
        if (msgEntityList != null) {
            msgEntityList.clear();
        }
        return JsonParse.jsonParseForChatList("reloadListViewData", msgEntityList, data);
    }

    private void insertMessageToDatabase() {
        // The reply is consumed once: mXmppCommand is cleared before use, so a later call (for
        // instance from reFreshSendState on SUCCEED) finds null and stores nothing again.
        if (mXmppCommand != null) {
            String xmppContent = mXmppCommand.getContent();
            mXmppCommand = null;
            if (!TextUtils.isEmpty(xmppContent)) {
                ConversationHandler.getInstance().addOneMsg(getXmppMessage(xmppContent));
            }
        }
    }

    /**
     * Wraps the service's reply as a PUBSUB message for mNodeId, dated by getCreateTime, so
     * ConversationHandler.addOneMsg can store it.
     */
    private PubsubMessage getXmppMessage(String xmppContent) {
        PubsubMessage message = new PubsubMessage();
        message.setChatType(ChatEntity.ChatType.PUBSUB);
        message.setNodeId(mNodeId);
        message.setContent(xmppContent);
        message.setSendTime(new Date(getCreateTime(xmppContent)));
        return message;
    }

    /**
     * Reads CreateTime as a decimal long that Date treats as epoch milliseconds, e.g. "12345"
     * gives 12345; when the key is missing or empty, or the content is not JSON, the current time
     * is used.
     */
    private long getCreateTime(String jsonContent) {
        String createTime;
        try {
            JSONObject jsonContentTmp = new JSONObject(jsonContent);
            createTime = jsonContentTmp.optString("CreateTime");
            if (!TextUtils.isEmpty(createTime)) {
                return Long.valueOf(createTime).longValue();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return System.currentTimeMillis();
    }

    public void insertToListViewFooter(List<PubsubMessageEntity> msgEntityList, String data) {
        // The "insertToListViewFooter" mode appends the parsed messages, and the list is then
        // scrolled to its end.
        JsonParse.jsonParseForChatList("insertToListViewFooter", msgEntityList, data);
        xListView.setSelection(chatMsgEntityList.size());
    }

    /**
     * Maps a message type to a content type: text and image each have a TO or FROM variant, picked
     * by Utils.isMeSend on the current user name; any other type gives TEXT_TO.
     */
    private ContentType analysisContentTypeAndContent(String type) {
        ContentType contentType = ContentType.TEXT_TO;

        String senderAccount = Commons.getUserName();

        if (MessageType.TEXT_PLAIN.getValue().equals(type)) {
            // text
            if (Utils.isMeSend(senderAccount)) {
                contentType = ContentType.TEXT_TO;
            }
            else {
                contentType = ContentType.TEXT_FROM;
            }

        } else if (MessageType.FILE_IMAGE.getValue().equals(type)) {
            // image
            if (Utils.isMeSend(senderAccount)) {
                contentType = ContentType.IMAGE_TO;
            }
            else {
                contentType = ContentType.IMAGE_FROM;
            }

        }

        return contentType;
    }

    /**
     * Every message from the input bar is built and sent with type "text".
     */
    @Override
    public void sendMessage(String MsgType, String content) {
        MsgEntity msg = buildMsg("text");
        sendMsgEntity(content, msg, "text");
    }

    /**
     * Built in onNewIntent with the current service entity; each of its hooks returns true when it
     * has handled the action, and then the normal path is skipped.
     */
    private CCInterceptor ccInterceptor;

    @Override
    public void onAttachment(int code) {
        // The interceptor can cancel the picture flow before any picker starts.
        if (null != ccInterceptor) {
            if (ccInterceptor.preSendPhoto()) {
                return;
            }
        }
        if (code == REQUEST_CODE_LOCAL) {
            Utils.clearCache();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.chooser)), code);

        }
        else if (code == REQUEST_CODE_CAMERA) {
            startActivityForResult(buildTakePicIntent(), REQUEST_CODE_CAMERA);
        }
    }

    /**
     * The packetId is the decimal form of the UUID's most significant 64 bits and may be negative;
     * the send time comes from XmppUtil.getServerTime and the state starts as SENDING.
     */
    private MsgEntity buildMsg(String type) {
        MsgEntity msg = new MsgEntity();
        msg.conversationId = chatId;
        msg.packetId = "" + UUID.randomUUID().getMostSignificantBits();
        msg.conversationType = ChatEntity.ChatType.PUBSUB;
        msg.msgReceiver = mW3account;
        msg.msgSender = Commons.getUserName();
        msg.msgSendState = State.SendState.SENDING.toString();
        msg.msgSendTime = "" + XmppUtil.getServerTime();
        msg.msgType = type;
        return msg;
    }

    /**
     * Wraps the text in JSON (id, time, Content, MsgType, sendState), creates or updates the
     * conversation, saves the message, announces it as SEND_MSG so the list shows it, and then
     * hands it to the interceptor or to SendCommandTask.
     */
    private void sendMsgEntity(String content, MsgEntity msg, String msgType) {
        JSONObject contentToSave = new JSONObject();
        try {
            contentToSave.put("id", msg.packetId);
            contentToSave.put("time", System.currentTimeMillis());
            contentToSave.put("Content", content);
            contentToSave.put("MsgType", msgType);
            contentToSave.put("sendState", msg.msgSendState);
        } catch (JSONException e) {
            LogTools.e(TAG, e.getMessage(), e);
        }
        msg.msgSender = Commons.getUserName();
        msg.msgContent = contentToSave.toString();

        // 生成会话
        ConversationEntity ce = null;
        // When no conversation can be created, the message is neither saved nor sent.
        ce = ConversationDbHelper.getInstance().initialConversation(msg.msgReceiver, ChatEntity.ChatType.PUBSUB);
        if (null == ce) {
            LogTools.e(TAG, "[sendMsgEntity] Conversation create fail!");
            return;
        }

        ce.conversationContent = msg.msgContent;
        ce.conversationTime = msg.msgSendTime;
        // mSearchPubsubVO must be set here; it supplies the conversation name and icon.
        ce.conversationName = mSearchPubsubVO.getPubsubName();
        // The second content assignment wins, so the conversation preview holds the plain text
        // rather than the JSON.
        ce.conversationContent = content;
        ce.conversationIconUrl = mSearchPubsubVO.iconUrl;
        ConversationDbHelper.getInstance().update(ce);

        // 保存消息
        if (MsgDbHelper.getInstance().save(msg)) {
            // 取消息保存Id
            msg = mMsgsHelper.queryMsgByPacketId(msg.packetId);
        }

        msg.handlerMsgType = MsgObservable.HandlerMsgType.SEND_MSG;
        LogTools.p(TAG, "---------------->msg.id:" + msg.conversationId);
        MsgObserveControll.getInstance().notifyChange(msg);

        if (ccInterceptor != null) {
            if (ccInterceptor.sendMessage(msg, content)) {
                return;
            }
        }
        Log.i("tag", "msg 没拦截  + " + msg.msgContent);
        doSendMessageTask(msg);
    }



    /**
     * Runs SendCommandTask; success and failure both write the new state to the row found by
     * packet id and announce UPDATE_MSG, which comes back as GET_SEND_STATE to reFreshSendState.
     */
    private void doSendMessageTask(MsgEntity msg) {
        LogTools.d("cc", "sendImage doSendMessageTask ");
        new SendCommandTask(this, msg, new IW3SRequestCallBack() {
            MsgEntity curMsg = null;

            @Override
            public void onSuccess(Object object) {
                LogTools.d("cc", "sendImage doSendMessageTask success ");
                curMsg = (MsgEntity) object;
                boolean flag = mMsgsHelper.updateMsgByPacketId(curMsg);
                if (flag) {
                    curMsg.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    MsgObserveControll.getInstance().notifyChange(curMsg);
                }
            }

            @Override
            public void onFailed(Object object) {
                LogTools.d("cc", "sendImage doSendMessageTask failure ");
                curMsg = (MsgEntity) object;
                boolean flag = mMsgsHelper.updateMsgByPacketId(curMsg);

                if (flag) {
                    curMsg.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    MsgObserveControll.getInstance().notifyChange(curMsg);
                }

                // The toast text depends on connectivity: one message when a network is available,
                // another when there is none.
                if (NetworkUtils.isConnectivityAvailable()) {
                    Toast.makeText(PublicNoChatListActivity.this, getResources().getString(R.string.pubsub_send_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PublicNoChatListActivity.this, getResources().getString(R.string.msg_send_file_failure), Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();

    }

    /**
     * 遍历tempSendMsg中对应的发送消息, 更新该msg在listview中对应的item的state
     *
     * @param msg 发送状态已变化的消息
     * @param state 新的发送状态
     */
    private void upateListItemState(MsgEntity msg, String state) {
        String msgId = msg.packetId;
        for (int i = 0; i < tempSendMsg.size(); i++) {
            int key = tempSendMsg.keyAt(i);
            PubsubMessageEntity msgValue = tempSendMsg.valueAt(i);
            String tempMsgId = msgValue.msgId;
            if (msgId.equals(tempMsgId)) {
                // The loop breaks right after the list is changed, so the iterator is never
                // advanced over a modified list.
                for (Iterator<PubsubMessageEntity> iterator = chatMsgEntityList.iterator(); iterator.hasNext(); ) {
                    PubsubMessageEntity entity = iterator.next();

                    if (entity.msgId.equals(tempMsgId)) {
                        int index = chatMsgEntityList.indexOf(entity);
                        chatMsgEntityList.remove(entity);
                        chatMsgEntityList.add(index, PubSubUtil.msgToPublicNoMsg(msg));
                        handler.obtainMessage(UPDATE_LIST).sendToTarget();
                        break;
                    }
                }
                // 更新成功后移除
                tempSendMsg.remove(key);
                break;
            }
        }
    }

    /**
     * Resending records the row as pending under its adapter position first; text messages get
     * their Content back and go through the interceptor or SendCommandTask, image messages are
     * uploaded again from the stored picture path, and other types do nothing.
     */
    @Override
    public void reSendMessage(String msgId, int position) {
        MsgEntity msg = null;
        msg = mMsgsHelper.queryMsgByPacketId(msgId);
        tempSendMsg.put(position, PubSubUtil.msgToPublicNoMsg(msg));

        if ("text".equals(msg.msgType)) {
            String content = "";
            try {
                // A missing Content gives null; content that is not JSON leaves the empty string.
                content = (String) new JSONObject(msg.msgContent).opt("Content");
            } catch (JSONException e) {
            }

            if (ccInterceptor != null) {
                if (ccInterceptor.sendMessage(msg, content)) {
                    return;
                }
            }
            Log.i("cc", "msg 重发 没拦截  + " + msg.msgContent);
            doSendMessageTask(msg);
        }
        else if (MessageType.FILE_IMAGE.getValue().equals(msg.msgType)) {
            String content = msg.msgContent;

            String path = PubSubUtil.getPicPath(content);

            upload(path, "hw_common_iresource", msg);


        }


    }

    /**
     * After a failed upload, every message stored under the uploader's file path is marked FAIL in
     * both its field and its JSON content, saved, and announced as UPDATE_MSG. A JSON error still
     * saves the message with its old content.
     */
    private void updateSendImageState(Message msg) {
        LogTools.d("cc", "sendImage updateSendImageState 上传图片失败，更新发送状态 ");
        Uploader uploader = (Uploader) msg.obj;
        boolean flag = false;
        for (Map.Entry<String, MsgEntity> entry : uploadPhotos.entrySet()) {
            if (entry.getKey().equals(uploader.getFilePath())) {
                MsgEntity message = entry.getValue();
                String msgContent = message.msgContent;

                JSONObject obj = null;
                try {
                    obj = new JSONObject(msgContent);
                    message = setMsgSendState(message, obj, State.SendState.FAIL);
                    LogTools.d("cc", "sendImage updateSendImageState ");
                } catch (JSONException e) {
                    LogTools.d("cc", "sendImage updateSendImageState json exception ", e);
                }
                flag = mMsgsHelper.update(message);
                if (flag) {
                    message.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    MsgObserveControll.getInstance().notifyChange(message);
                    LogTools.d("cc", "sendImage updateSendImageState notifyChange ");
                }
            }
        }
    }

    /**
     * After a successful upload, the document id is written into msgDocId and into the content,
     * and Content is set to the id so SendCommandTask sends the document id as text.
     */
    private void doSendImageTask(Message msg) {
        LogTools.d("cc", "sendImage doSendImageTask successful ");
        Uploader uploader = (Uploader) msg.obj;
        String docId = uploader.getDocId();

        for (Map.Entry<String, MsgEntity> entry : uploadPhotos.entrySet()) {
            if (entry.getKey().equals(uploader.getFilePath())) {
                MsgEntity message = entry.getValue();
                message.msgDocId = docId;
                message.msgContent = XmppMessageUtil.addDocId2ImageMessageContent(message.msgContent, docId);

                JSONObject contentToSave = null;
                try {
                    contentToSave = new JSONObject(message.msgContent);
                    contentToSave.put("Content", docId);
                    LogTools.d("cc", "sendImage doSendImageTask put docId " + docId);
                } catch (JSONException e) {
                    LogTools.e(TAG, e.getMessage(), e);
                }

                if (contentToSave != null) {
                    message.msgContent = contentToSave.toString();
                }

                if (ccInterceptor == null || !ccInterceptor.sendPhoto(message)) {//返回true：已被拦截，会自动在调用处发送。返回false，则自行发送
                    doSendMessageTask(message);
                }
            }
        }
    }

    /**
     * Changes both the message and the given JSON and returns the same message object, so callers
     * can return it directly.
     */
    private MsgEntity setMsgSendState(MsgEntity msg, JSONObject jsonObj, State.SendState msgState) throws JSONException {
        msg.msgSendState = msgState.toString();
        jsonObj.put("sendState", msg.msgSendState);
        msg.msgContent = jsonObj.toString();
        return msg;
    }

    /**
     * A URL that WhiteListDBHelper accepts is opened through MDMUtils in the container context;
     * any other URL opens inside NewsDetailsActivity with "show" false. An empty parameter only
     * shows a toast.
     */
    private void doMenuUrl(String param) {
        if (!TextUtils.isEmpty(param)) {
            if (WhiteListDBHelper.getInstance().isVaild(param)) {
                MDMUtils.openUrl(HostAppUtils.getProxyActivityContainerContext(this), param, true);
            } else {
                Intent intent = new Intent(this, NewsDetailsActivity.class);
                intent.putExtra("pubsubVO", mSearchPubsubVO);
                intent.putExtra("url", param);
                intent.putExtra("show", false);
                startActivity(intent);
            }

        } else {
            Toast.makeText(this, TAG + "params error", Toast.LENGTH_SHORT).show();
        }
    }

    private void doMenuCallPhone(String initParams) {
        // One phone number per line: "123\n456" gives two entries for the dialog. An empty string
        // splits into one empty entry, so the isEmpty check is what rejects it.
        String[] phoneNums = initParams.split("\n");
        if (!TextUtils.isEmpty(initParams) && phoneNums != null && phoneNums.length > 0) {
            Intent intent = new Intent(this, PubCallPhoneDialogActivity.class);
            intent.putExtra("phoneNums", phoneNums);
            startActivity(intent);
        } else {
            Toast.makeText(this, getResources().getString(R.string.pub_callPhone_no_phone), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void menuClickCommond(JSONObject content) {
        if (content != null) {
            // Menu actions go by "type": command, url, inner, outer or callPhone. The interceptor
            // sees the click first, and unknown types do nothing.
            if (ccInterceptor == null || !ccInterceptor.menuClickCommond(content)) {
                // 获取请求本地数据
                String type = content.optString("type");
                String param = content.optString("param");
                // 参数为command时 发送菜单命令
                if ("command".equals(type)) {
                    sendMenuCommand(content);
                } else if ("url".equals(type)) {
                    doMenuUrl(param);
                    // 参数为inner时启动
                } else if ("inner".equals(type)) {
                    // "inner" first tries uriAndroid as a resource URI, and exceptions from it are
                    // swallowed. optString returns an empty string, not null, for a missing key,
                    // so the appId fallback runs whenever the open did not succeed.
                    String uriAndroid = content.optString("uriAndroid");
                    boolean flag = false;
                    if (!TextUtils.isEmpty(uriAndroid)) {
                        try {
                            OpenResult result = AppManager2.openResource(URI.create(uriAndroid));
                            if (result != null) {
                                flag = result.isOpenSuccess;
                            }
                        } catch (Exception e) {

                        }
                    }

                    String appId = content.optString("appId");
                    if (!flag && appId != null) {
                        PubSubUtil.openThirdApp(this, appId);
                    }
                    // 参数为outer时启动
                } else if ("outer".equals(type)) {
                    // "outer" also tries uriAndroid as a resource URI; when there is no result or
                    // no returnEntity, the same string is used as a package name to launch that
                    // app's main activity.
                    String uriAndroid = content.optString("uriAndroid");
                    boolean flag = false;
                    if (!TextUtils.isEmpty(uriAndroid)) {
                        OpenResult result = null;
                        try {
                            result = AppManager2.openResource(URI.create(uriAndroid));
                        } catch (Exception e) {

                        }
                        if (result != null && result.returnEntity != null) {
                            flag = result.isOpenSuccess;
                        } else // 否则按包名启动应用
                        {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(uriAndroid);
                            if (intent != null) {
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                startActivity(intent);
                                flag = true;
                            }
                        }
                    }
                    // An error dialog appears when nothing was launched, which includes an empty
                    // uriAndroid.
                    if (!flag) {
                        // 启动失败时错误提示
                        IDialog dialog = MPDialogFactory.getInstance().createMJetDialog();
                        dialog.setTitleText(getString(R.string.alert_dialog_title_warn_error));
                        dialog.setBottomVisibility(View.VISIBLE);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setBodyText(getString(R.string.pubsub_start_fail));
                        dialog.setMiddleButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
                        dialog.show();
                    }
                    // 参数为callPhone时弹出拨号选择
                } else if ("callPhone".equals(type)) {
                    doMenuCallPhone(param);
                }
            }
        }
    }

    private void sendMenuCommand(JSONObject content) {
        // 显示loading
        final Toast toast = new Toast(this.getBaseContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(this.getLayoutInflater().inflate(
                R.layout.pubsub_toast_layout, null));
        toast.setMargin(0f, 0);
        toast.show();
        // 点击菜单命令发送
        ClickMenuGetPushMessageTask task = new ClickMenuGetPushMessageTask(PublicNoChatListActivity.this, content, new IW3SRequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // 隐藏loading
                if (toast != null) {
                    toast.cancel();
                }
                if (object instanceof XmppCommand) {
                    XmppCommand xmppCommand = (XmppCommand) object;
                    String content = xmppCommand.getContent();

                    // json判断
                    if (isJsonContent(content)) {
                        if (!TextUtils.isEmpty(content)) {
                            ConversationHandler.getInstance().addOneMsg(getXmppMessage(content));
                        }
                    }
                }
            }

            @Override
            public void onFailed(Object object) {
                // 隐藏loading
                if (toast != null) {
                    toast.cancel();
                }
                // A null failure object gives a fixed "ERROR" toast; an XmppCommand shows its
                // error text, and anything else shows its toString().
                if (object == null) {
                    Toast.makeText(PublicNoChatListActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
                } else if (object instanceof XmppCommand) {
                    XmppCommand xmppCommand = (XmppCommand) object;
                    Toast.makeText(PublicNoChatListActivity.this, xmppCommand.getError(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PublicNoChatListActivity.this, object.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, mNodeId);
        task.execute();
    }

    /**
     * Only content that is a JSON object with MsgType "recall" queues HAS_RECALL_MESSAGE; other
     * content is ignored, and content that is not JSON is logged.
     */
    private void getMsgType(MsgEntity msg) {
        String content = msg.msgContent;
        try {
            JSONObject jsonObj = new JSONObject(content);
            if (jsonObj.has("MsgType")) {
                String contentType = jsonObj.getString("MsgType");
                if ("recall".equals(contentType)) {
                    handler.obtainMessage(HAS_RECALL_MESSAGE, msg).sendToTarget();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 该方法主要是判断字符串中是否只是一串Json格式的字符,防止服务号发送的Json格式的消息中出现转换错误
     */
    private boolean isJsonContent(String content) {
        // The object parse is tried first and the array parse only after it fails; content that
        // fails both returns false.
        try {
            new JSONObject(content);
        } catch (JSONException e) {
            //如果抛出异常说明不是jsonObject
            try {
                new JSONArray(content);
            } catch (JSONException eArray) {    //如果抛出异常说明不是jsonArray
                LogTools.e(eArray.getMessage());
                return false;
            }
        } catch (NullPointerException e1) {
            //如果抛出异常说明是null
            return false;
        }

        return true;    //可以转换成Json
    }

    /**
     * The view is made visible right away while the animation plays; the empty listener replaces
     * any listener set on the shared animation before.
     */
    private void setAnimationGoneToVisable(Context context, final View view) {
        apperAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        view.startAnimation(apperAnim);
        view.setVisibility(View.VISIBLE);
    }


    /**
     * 以动画隐藏 view
     */
    private void setAnimationVisableToGone(Context context, final View view) {
        disapperAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(disapperAnim);
    }

    /**
     * Marks the stored message deleted through MsgHandler, then removes the first list row with
     * the same msgId and refreshes; when the packet id is not found, the list is left alone.
     */
    @Override
    public void doDelete(PubsubMessageEntity publicNoMsg) {
        boolean flag = false;
        MsgEntity msg = MsgDbHelper.getInstance().queryMsgByPacketId(publicNoMsg.msgId);
        if (msg != null) {
            MsgHandler.getInstance().updateDeleteRoomMsg(msg);
            flag = true;
        }
        if (flag) {

            // Breaking right after remove keeps the for-each iterator from running on the changed
            // list.
            for (PubsubMessageEntity msgItem : chatMsgEntityList) {
                if (!TextUtils.isEmpty(msgItem.msgId)) {
                    if (msgItem.msgId.equals(publicNoMsg.msgId)) {
                        chatMsgEntityList.remove(msgItem);
                        break;
                    }
                }
            }
            mAdapter.setData(chatMsgEntityList);

            handler.obtainMessage(UPDATE_LIST).sendToTarget();
        }
    }

    @Override
    public void doTransmit() {
        // 转发功能暂未实现
    }

    @Override
    public void doCopy(String text) {
        mClipboardManager.setText(text);
    }

    @Override
    public void doGoneView(String hxBizCode) {
        // BLACKLISTED hides the bottom area and the details button, UNSUBSCRIBED hides only the
        // bottom area, and SUBSCRIBED shows both; showMenuOrInfoIcon then applies the stored
        // subscription state over this.
        if ("BLACKLISTED".equals(hxBizCode)) {
            bottomLayout.setVisibility(View.GONE);
            mRightButton.setVisibility(View.GONE);
        } else if ("UNSUBSCRIBED".equals(hxBizCode)) {
            bottomLayout.setVisibility(View.GONE);
        } else if ("SUBSCRIBED".equals(hxBizCode)) {
            bottomLayout.setVisibility(View.VISIBLE);
            mRightButton.setVisibility(View.VISIBLE);
        }
        // 底部菜单根据订阅状态显示或隐藏
        showMenuOrInfoIcon();
    }

    /**
     * 显示or隐藏底部的menu,使其和右上角与订阅号的状态一致
     */
    private void showMenuOrInfoIcon() {
        PubsubDBHelper pubManager = PubsubDBHelper.getInstance();
        PubsubEntity entityTemp = pubManager.findById(mNodeId);
        boolean isSubscribed = false;
        if (entityTemp != null) {
            isSubscribed = entityTemp.isSubscribed;
        } else {
            finish();
        }
        if (isSubscribed) {
            bottomLayout.setVisibility(View.VISIBLE);
            mRightButton.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        xListView.invalidate();
    }

    /**
     * 上传中的图片路径与对应消息
     */
    private HashMap<String, MsgEntity> uploadPhotos = new HashMap<String, MsgEntity>();


    @Override
    public void doCollection(PubsubMessageEntity publicNoMsg, int newsIndex) {
    }

    /**
     * All what codes share the switch in handler, so they must differ from each other and from
     * UPLOAD_PHOTO_OK and UPLOAD_PHOTO_FAIL.
     */
    private final int HAS_NEW_MESSAGE = 6;
    private final int GET_SEND_STATE = 7;
    private final int DELETE_MESSAGE = 11;
    private final int TOAST_TIP_SHOW = 3;
    private final int LISTVIEW_SELECTION = 4;
    private final int UPDATE_LIST = 12;
    private final int HAS_RECALL_MESSAGE = 10;

    /**
     * 输入框下方Menu与输入框切换的动画
     */
    private Animation disapperAnim;
    private Animation apperAnim;

    /**
     * Holds both the menu and the input bar, so hiding it hides all bottom controls at once.
     */
    private FrameLayout bottomLayout;

    private void reFreshSendState(MsgEntity msg) {
        // msgSendState must be the exact name of a SendState constant, or valueOf throws. SUCCEED
        // also stores any reply waiting in mXmppCommand; other states change nothing.
        State.SendState state = State.SendState.valueOf(msg.msgSendState);
        switch (state) {
            case SUCCEED:
                upateListItemState(msg, State.SendState.SUCCEED.toString());
                insertMessageToDatabase();
                break;
            case FAIL:
                upateListItemState(msg, State.SendState.FAIL.toString());
                break;
            default:
                break;
        }
    }

    private void doPublicMsg(MsgEntity msg) {
        // Soft-deleted messages (softDelete 1) and packet ids already in the list are skipped. A
        // new row is appended and recorded as pending under its index, e.g. in a list that grows
        // from 4 to 5 rows it is pending under key 4.
        if (msg != null) {
            PubsubMessageEntity noMsg = PubSubUtil.msgToPublicNoMsg(msg);
            if (msg.softDelete != null && msg.softDelete == 1) {
                return;
            }

            for (int i = 0; i < chatMsgEntityList.size(); i++) {
                if (chatMsgEntityList.get(i).msgId.equals(msg.packetId)) {
                    return;
                }
            }

            chatMsgEntityList.add(noMsg);

            int index = chatMsgEntityList.size();
            if (index > 0) {
                tempSendMsg.put(index - 1, noMsg);
            }
        }
    }

    /**
     * For DELETE_MSG the matching rows are collected first and removed afterwards, so the list is
     * not changed while it is iterated and every row with that packet id goes. Every other type
     * only refreshes and scrolls to the end.
     */
    private void refreshUi(MsgEntity msg) {
        if (msg.handlerMsgType == MsgObservable.HandlerMsgType.DELETE_MSG) {
            List<PubsubMessageEntity> deleteList = new ArrayList<>();
            for (Iterator<PubsubMessageEntity> iterator = chatMsgEntityList.iterator(); iterator.hasNext(); ) {
                PubsubMessageEntity entity = iterator.next();

                if (entity.msgId.equals(msg.packetId)) {
                    deleteList.add(entity);
                }
            }

            for (Iterator<PubsubMessageEntity> iterator = deleteList.iterator(); iterator.hasNext(); ) {
                PubsubMessageEntity entity = iterator.next();
                chatMsgEntityList.remove(entity);
            }
        }
        mAdapter.setData(chatMsgEntityList);
        mAdapter.notifyDataSetChanged();
        xListView.setSelection(chatMsgEntityList.size());

    }

    @Override
    protected void onResume() {
        // Each return to the page reapplies the subscription state, clears notifications and
        // starts the statistics page event.
        super.onResume();
        showMenuOrInfoIcon();
        Notifier.getInstance(PublicNoChatListActivity.this).cancleAllNotification();
        W3mApp.getInstance().clearAllNotification();
        String extendData = getExtendData();
        StatService.onEvent(this, "page_start", "打开服务号页面", 1, extendData, true);
        StatService.onPageStart(this, TAG, extendData, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The chat is marked current while the page is visible; onStop resets it.
        W3mApp.getInstance().setCurChatId(chatId);
    }


    /**
     * Gives {"node_id":...,"node_name":...} for the statistics events, with empty strings when no
     * service entity is known.
     */
    private String getExtendData() {
        String nodeId = "";
        String nodeName = "";
        if (mSearchPubsubVO != null) {
            nodeId = mSearchPubsubVO.pubsubId;
            nodeName = mSearchPubsubVO.getPubsubName();
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("node_id", nodeId);
            jsonObj.put("node_name", nodeName);
        } catch (JSONException e) {
            LogTools.e(TAG, e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        String extendData = getExtendData();
        StatService.onEvent(this, "page_end", "关闭服务号页面", 1, extendData, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        W3mApp.getInstance().resetCurChatId();
    }

    @Override
    public void onViewTouched() {
        // Scrolls to the last row only when the list has more than one entry.
        if (xListView != null && chatMsgEntityList != null && chatMsgEntityList.size() > 1) {
            xListView.setSelection(chatMsgEntityList.size() - 1);
        }
    }

    /**
     * 获取当前会话最近消息的json对象字符串
     *
     * @return 消息列表json，无消息记录时为null
     */
    private String getDataByFunction() {
        // When a conversation with conversation_id equal to mNodeId and type PUBSUB exists, chatId
        // is switched to it before the ten newest messages are read. A null list returns null, and
        // the last row's Id sets the paging bound.
        JSONObject initDataJson = new JSONObject();
        String pageInfo = null;

        if (mNodeId != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("conversation_id").append(" = ? and ");
            sb.append("conversation_type").append(" = ?");
            ConversationEntity entity = (ConversationEntity) ConversationDbHelper.getInstance().findFirst(sb.toString(), new String[]{mNodeId, ChatEntity.ChatType.PUBSUB});
            if (entity != null) {
                chatId = entity.conversationId;
            }
        }

        List<MsgEntity> msgs = mMsgsHelper.queryMsgsById(chatId, 10);
        if (msgs == null) {
            return null;
        } else {
            lastMsgIndex = msgs.get(msgs.size() - 1).Id;
        }
        JSONArray jsonArray = new JSONArray();
        try {
            int size = msgs.size();
            for (int i = 0; i < size; i++) {
                MsgEntity msg = msgs.get(i);
                String content = msg.msgContent;
                // Same JSON shape as PubsubTask, but here a row whose content is not JSON is
                // skipped on its own instead of dropping the whole batch.
                if (content != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        jsonObject.put("contentType", msg.contentType);
                        jsonObject.put("msgSender", msg.msgSender);
                        jsonObject.put("id", msg.packetId);
                        if ("business".equals(msg.msgType)) {
                            jsonObject.put("CreateTime", msg.msgSendTime);
                        }
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            initDataJson.put("messages", jsonArray);
            pageInfo = initDataJson.toString();

        } catch (JSONException e) {
            // If putting the array fails, the put is tried once more before giving up with a null
            // result.
            try {
                initDataJson.put("messages", jsonArray);
                pageInfo = initDataJson.toString();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return pageInfo;
    }
    /**
     * 发送消息后服务号返回的命令内容
     */
    private XmppCommand mXmppCommand;
    /**
     * 当前的服务号
     */
    private PubsubEntity mSearchPubsubVO;

    /**
     * 发送图片时拍照、从本地选择
     */
    private final int REQUEST_CODE_CAMERA = 546;
    private final int REQUEST_CODE_LOCAL = 273;
    /**
     * 服务号的nodeid
     */
    private String mNodeId;
    /**
     * 创建聊天室uri，即收发信息的人
     */
    private String mW3account;
    /**
     * 拍照图片的存储路径
     */
    private File tempImgFile;
    /**
     * Created in onCreate; onActivityResult connects it after a camera shot and PicScannerClient
     * disconnects it when the scan ends.
     */
    private MediaScannerConnection scanner = null;

    /**
     * Builds an image message whose PicUrl is the local path, saves it, reloads it by packet id to
     * get its database Id, announces it as SEND_MSG, updates the conversation preview and then
     * starts the upload. When the save fails, nothing further happens.
     */
    private void sendImage(String path) {
        LogTools.d("cc", "sendImage path = " + path);
        MsgEntity msg = buildMsg(MessageType.FILE_IMAGE.getValue());
        JSONObject contentToSave = new JSONObject();
        try {
            contentToSave.put("id", String.valueOf(msg.packetId));
            contentToSave.put("time", System.currentTimeMillis());
            contentToSave.put("PicUrl", path);
            contentToSave.put("MsgType", "image");
            contentToSave.put("contentType", ContentType.IMAGE_TO.toString());
            contentToSave.put("sendState", msg.msgSendState);
        } catch (JSONException e) {
            LogTools.e(TAG, e.getMessage(), e);
        }
        msg.msgContent = contentToSave.toString();
        boolean flag = mMsgsHelper.save(msg);
        if (flag) {
            msg = mMsgsHelper.findFirst("packet_id=?",
                    new String[]{msg.packetId});
            if (msg == null) {
                LogTools.p(TAG, "db exception,imgMsg is null");
                return;
            }
            LogTools.d("cc", "sendImage prepare upload ");
            msg.handlerMsgType = MsgObservable.HandlerMsgType.SEND_MSG;
            MsgObserveControll.getInstance().notifyChange(msg);

            ConversationEntity ce = null;
            ce = ConversationDbHelper.getInstance().initialConversation(msg.conversationId, ChatEntity.ChatType.PUBSUB);
            ce.conversationName = mSearchPubsubVO.getPubsubName();
            ce.conversationTime = msg.msgSendTime;
            ce.conversationContent = getString(R.string.chat_list_message_image);//"[图片]";
            ce.conversationIconUrl = mSearchPubsubVO.iconUrl;
            // Builds "conversation_name = ? , conversation_time = ? , conversation_content = ? ,
            // conversation_icon_url = ?"; the bound values follow that order, and the last one
            // fills the where clause.
            StringBuilder set = new StringBuilder();
            String where = "conversation_id = ?";
            set.append("conversation_name").append(" = ? , ");
            set.append("conversation_time").append(" = ? , ");
            set.append("conversation_content").append(" = ? , ");
            set.append("conversation_icon_url").append(" = ?");
            ConversationDbHelper.getInstance().update(set.toString(), where, new Object[]{ce.conversationName, ce.conversationTime,
                    ce.conversationContent, ce.conversationIconUrl, ce.conversationId});
            upload(path, "hw_common_iresource", msg);
        }
    }

    /**
     * The path is mapped to its message before the upload starts, so the success and failure
     * callbacks can find the message by file path. The token URL is built on the proxy address
     * from MPUtils.
     */
    private void upload(String filePath, String docType, MsgEntity msg) {

        LogTools.d("cc", "sendImage upload filePath = " + filePath + " docType = " + docType);
        String tokenUri = MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mchatToken&soainfo";
        uploadPhotos.put(filePath, msg);
        MPEDMUploadParams params = new MPEDMUploadParams();
        params.setDocType(docType);
        params.setFilePath(filePath);
        params.setRequetsTokenUrl(tokenUri);
        params.setDocName(FileUtils.getFileName(filePath));
        int taskid = uploadManager.start(params);
        uploadManager.registerDataSetObserver(taskid, new MPChatUploadObserver());
        LogTools.d("cc", "sendImage upload started and register observer : taskid = " + taskid);
    }


    private MPUploadManager uploadManager = null;

    /**
     * tempImgFile is read when the connection opens, so it must still point at the latest shot;
     * the connection is closed when the scan completes.
     */
    class PicScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(tempImgFile.getAbsolutePath(), "image/*");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }

    }

    /**
     * Sends one message to the service as an XMPP command on a background thread and reports the
     * resulting send state through the callback.
     */
    class SendCommandTask extends W3SBaseAsyncTask<Void, Void, MsgEntity> {
        private MsgEntity msg;
        private IW3SRequestCallBack requestCallBack;
        private XmppCommand reply;

        public SendCommandTask(Context context, MsgEntity msg, IW3SRequestCallBack requestCallBack) {
            super(context, requestCallBack);
            this.requestCallBack = requestCallBack;
            this.msg = msg;
        }

        @Override
        protected MsgEntity doInBackground(Void... params) {
            // The command uses code "#hx_input" and the node id; MsgType becomes the content type,
            // and a non-blank Content becomes the text.
            XmppCommand xmppCommand = new XmppCommand();
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(msg.msgContent);
                xmppCommand.setCode("#hx_input");
                xmppCommand.setNodeId(mNodeId);
                xmppCommand.setCode("#hx_input");

                if (jsonObj.has("MsgType")) {
                    String contentType = jsonObj.getString("MsgType");
                    xmppCommand.setContentType(contentType);
                }

                if (jsonObj.has("Content")) {
                    String content = jsonObj.getString("Content");
                    if (null != content && content.trim().length() > 0) {
                        xmppCommand.setText(content);
                    }
                }

                // Without connectivity the message is marked FAIL without being sent.
                if (!NetworkUtils.isConnectivityAvailable()) {
                    return setMsgSendState(msg, jsonObj, State.SendState.FAIL);
                }
                try {
                    // The reply is kept on this task and handed to insertMessageToDatabase in
                    // onPostExecute on the UI thread.
                    reply = XmppPubSubAction.getInstance().sendCommand(xmppCommand);
                    // A null reply, an empty one, or one that trims to one character or less
                    // counts as a failure: "{}" gives SUCCEED, " x " gives FAIL.
                    if ((reply == null) || (TextUtils.isEmpty(reply.getContent())) || (reply.getContent().trim().length() <= 1)) {
                        return setMsgSendState(msg, jsonObj, State.SendState.FAIL);
                    }
                    return setMsgSendState(msg, jsonObj, State.SendState.SUCCEED);
                } catch (XmppException e) {
                    LogTools.e(TAG, e.getMessage(), e);
                    return setMsgSendState(msg, jsonObj, State.SendState.FAIL);
                }
            } catch (JSONException e) {
                LogTools.e(TAG, e.getMessage(), e);
            }

            // Null is returned only when the message content is not JSON, and onPostExecute then
            // passes null to onFailed.
            return null;
        }

        @Override
        protected void onPostExecute(MsgEntity result) {
            super.onPostExecute(result);
            // On SUCCEED the callback runs first, then the reply is stored and added to the
            // conversation; any other result, null included, goes to onFailed.
            if ((result != null) && (State.SendState.SUCCEED.name().equals(result.msgSendState))) {
                requestCallBack.onSuccess(result);
                mXmppCommand = reply;
                insertMessageToDatabase();
            } else {
                requestCallBack.onFailed(result);
            }
        }
    }

    /**
     * Progress is ignored; success and failure are passed to handler together with the uploader,
     * which carries the file path and document id.
     */
    class MPChatUploadObserver extends MPUploadObserver {

        @Override
        public void onProgress(Uploader uploader, int percent) {

        }

        @Override
        public void onSuccess(Uploader uploader) {
            LogTools.d("cc", "sendImage observer success ");
            handler.obtainMessage(UPLOAD_PHOTO_OK, uploader).sendToTarget();
        }

        @Override
        public void onFailed(Uploader uploader, int errorCode, String errorMessage) {
            LogTools.d("cc", "sendImage observer failure ");
            handler.obtainMessage(UPLOAD_PHOTO_FAIL, uploader).sendToTarget();
        }

    }

    private final int UPLOAD_PHOTO_OK = 1;
    private final int UPLOAD_PHOTO_FAIL = 2;

    /**
     * Each shot gets a new file named by the current millisecond plus ".jpg"; "output" is the
     * extra MediaStore reads as the target URI.
     */
    private Intent buildTakePicIntent() {
        Utils.clearCache();
        tempImgFile = new File(Utils.getImagePath(System.currentTimeMillis()
                + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        intent.putExtra("output", Uri.fromFile(tempImgFile));
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are ignored. A picked image is sent only when UriUntils
        // finds a local path for it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_LOCAL:
                    Uri uri = intent.getData();
                    final String uriPath = UriUntils.getPath(this, uri);
                    if (!TextUtils.isEmpty(uriPath)) {
                        sendImage(uriPath);
                    }
                    break;

                case REQUEST_CODE_CAMERA:

                    // The shot is sent only when the file exists; connecting the scanner also
                    // makes the new picture visible to other apps.
                    if (tempImgFile != null && tempImgFile.exists()) {
                        String uriStr = tempImgFile.getAbsolutePath();
                        // 拍照之后一定要扫描文件，不然，其他app就看不到啦
                        scanner.connect();
                        sendImage(uriStr);
                    }
                    else {
                        ToastFactory.showToast(this, getString(R.string.error_takepic_filenotfound), Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // Clears the page flag and pending sends, then releases the scanner, observer, receiver
        // and any open menu popup.
        super.onDestroy();
        IS_PUBSUB = false;
        tempSendMsg.clear();
        if (scanner != null) {
            scanner.disconnect();
        }
        if (observer != null) {
            MsgObserveControll.getInstance().unregisterObserver(observer);
        }
        if (mScreenStateReceiver != null) {
            W3mApp.getInstance().getApplicationContext().unregisterReceiver(mScreenStateReceiver);
        }
        popupWindowDismiss();
    }

    /**
     * 等待更新发送状态的消息（列表位置 -> 消息）
     */
    private SparseArray<PubsubMessageEntity> tempSendMsg = new SparseArray<PubsubMessageEntity>();


    /**
     * The recall message's content carries the recalled message, which PubSubUtil.getMsg extracts
     * before its row is replaced.
     */
    private void recallMsg(MsgEntity recallMsg) {
        String content = recallMsg.msgContent;
        MsgEntity msg = PubSubUtil.getMsg(content);
        upateRecallListItemState(msg);
    }

    /**
     * 列表显示撤回消息
     */
    private void upateRecallListItemState(MsgEntity msg) {
        // Replaces the first row with the same msgId at the same index, refreshes the list, and
        // records the new row as pending at that index; when no row matches, nothing changes.
        if (chatMsgEntityList == null) {
            return;
        }
        PubsubMessageEntity pubRecallMsg = PubSubUtil.msgToPublicNoMsg(msg);
        if (pubRecallMsg == null) {
            return;
        }
        String msgId = pubRecallMsg.msgId;
        for (int i = 0; i < chatMsgEntityList.size(); ++i) {
            PubsubMessageEntity pubMsg = chatMsgEntityList.get(i);
            String tempMsgId = pubMsg.msgId;
            if (!TextUtils.isEmpty(tempMsgId) && tempMsgId.equals(msgId)) {

                chatMsgEntityList.remove(pubMsg);
                chatMsgEntityList.add(i, pubRecallMsg);
                mAdapter.setData(chatMsgEntityList);
                handler.obtainMessage(UPDATE_LIST).sendToTarget();
                tempSendMsg.put(i, pubRecallMsg);
                break;

            }
        }
    }

    /**
     * 监听屏幕状态、清除消息及取消订阅
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * Set to false when the screen turns off; the next onNewIntent sets it back to true and
         * skips the rebuild that one time.
         */
        public boolean ScreenState = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Screen-off only clears the flag, and screen-on does nothing. The clear-messages
            // action empties the adapter and reruns initParams and initViews to reload from the
            // database. The unsubscribe action closes the page only when its PUBSUB_NODE_ID
            // matches this page's node id.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                ScreenState = false;
            } else if (action.equals("com.huawei.w3.clear_pubsub_message.action")) {
                mAdapter.setData(null);
                mAdapter.notifyDataSetChanged();
                initParams();
                initViews();

            } else if (action.equals("com.huawei.w3.unsubscribed_message.action")) {
                String id = intent.getStringExtra("PUBSUB_NODE_ID");
                if (id != null && id.equals(mNodeId)) {
                    finish();
                }
            }
        }
    }
}
