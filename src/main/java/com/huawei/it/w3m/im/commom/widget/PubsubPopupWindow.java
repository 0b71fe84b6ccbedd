/*
 * Shows a full-screen popup of actions for one subscription node identified by nodeId: clearing
 * through a caller-supplied DeleteListener, adding a home-screen shortcut, sharing by email or as
 * a card through TransmitActivity, and unsubscribing with an asynchronous HTTP request. The
 * constructor stores the node fields and builds the window at once, so showPopupWindow, isShowing
 * and dismiss work straight after construction. Listeners must be set before a button is tapped,
 * or that tap notifies no one. Share, shortcut and unsubscribe actions reload the node from
 * PubsubDBHelper by nodeId, while shortcut titles and the shortcut lookup use the nodeName given
 * to the constructor.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.commom.widget.dialog.W3Dialog;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.subscription.common.PubSubConstants;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PublicNumSubscriptionEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.task.W3PubSubscriptionTask;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.BitmapUtils;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [简要描述]:pubsub收藏界面弹出窗口
 */
public class PubsubPopupWindow{
    private static final int CODE_REQUEST_CHATDETAIL = 101;
    private static final String TAG = PubsubPopupWindow.class.getSimpleName();

    private PopupWindow popupWindow;
    private Activity activity;
    private View mParent;
    
    private String nodeId;
    private String nodeName;// 公众号名称
    private String iconUrl;
    private W3PubSubscriptionTask mW3PubSubTask;
    private W3Dialog dialog;
    
    private int sIconWidth;// 桌面快捷方式图标的宽度
    private int sIconHeight;// 桌面快捷方式图标的高度
    /**
     * Action of the broadcast that removeDeskShortcut sends to ask the launcher to drop a
     * shortcut.
     */
    private final String UNINSTALL_SHORT_ACTION = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    private DeleteListener mDeleteListener;

    private Intent shortcut;
    /**
     * Cached shortcut icon: once it is set, from the default drawable or a finished download,
     * later createDeskShortCut calls on this instance reuse it and do not download again.
     */
    private Bitmap iconBitmap = null;
    /**
     * Last entity returned by an unsubscribe request; it is overwritten on every response,
     * including with null.
     */
    PublicNumSubscriptionEntity subData = null;
    private SubscriptionListener mSubscriptionListener = null;

    /**
     * initView runs here, so popupWindow is never null after construction; isShowing and dismiss
     * depend on that and have no null check.
     */
    public PubsubPopupWindow(Activity activity, View parent,String nodeName,String iconUrl,String nodeId) {
        super();
        this.activity = activity;
        this.mParent = parent;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.iconUrl = iconUrl;
        initView();
    }
    
    public void setOnDeleteListenner(DeleteListener deleteListener){
        this.mDeleteListener = deleteListener;
    }
    
    public void setOnSubscriptionListener(SubscriptionListener subscriptionListener){
        this.mSubscriptionListener = subscriptionListener;
    }

    private void initView() {
        // Pubsub管理窗口
        RelativeLayout popupWindowView = (RelativeLayout) LayoutInflater.from(activity).inflate(
                R.layout.w3s_pubsubdetail_popupwindow, null);
        popupWindowView.setContentDescription("hotline");
        // The window fills the parent and is focusable, so it takes key events such as back while
        // shown.
        popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        // A non-null background lets the PopupWindow handle outside touches and the back key on
        // older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.w3m_hotline_popWindow_anim_style);
        Button cancleButton = (Button) popupWindowView.findViewById(R.id.btn_cancel);
        Button btnClear = (Button) popupWindowView.findViewById(R.id.btn_clear);
        Button btnShortCut = (Button) popupWindowView.findViewById(R.id.btn_shortcut);

        Button btnShareEmail = (Button) popupWindowView.findViewById(R.id.btn_share_email);
        Button btnShareFired = (Button) popupWindowView.findViewById(R.id.btn_share_fired);
        Button btnUnfollow = (Button) popupWindowView.findViewById(R.id.btn_unfollow);
        
        cancleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });
        
        // The listener is called before the window closes; with no listener set, the button only
        // closes the popup.
        btnClear.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(mDeleteListener != null){
                    mDeleteListener.onDelete(v);
                }
                popupWindow.dismiss();
                
            }
        });
        
        // The popup closes first; shortcut creation may then finish later, after an icon download.
        btnShortCut.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                addShortCut();
                
            }
        });

        // popupWindow的隐藏
        popupWindowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        btnShareEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pubsubEmailShare();

                popupWindow.dismiss();

            }
        });

        btnShareFired.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                shardVCard(activity,nodeId);

                popupWindow.dismiss();
            }
        });

        // The popup closes right after the request starts; the progress dialog created in
        // operateSubscription stays up until a response or failure arrives.
        btnUnfollow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                operateSubscription(PubSubUtil.getPubCacelSubUrl(activity), PubSubConstants.PUB_CANCEL_SUB_HANDLER_WHAT);

                popupWindow.dismiss();
            }
        });
    }

    /**
     * 
     * <分享推荐服务号单卡>
     * 
     */
    public static void shardVCard(Context context, String nodeID) {
        // Builds a node card from the locally stored entity and opens TransmitActivity to forward
        // it. Both a null nodeID and a node missing from the database end with the same short
        // toast and no activity start. If a JSONException occurs, it is logged and the card is
        // sent with whatever fields were added before it.
        if (nodeID != null) {
            PubsubEntity pubsub = PubsubDBHelper.getInstance().findById(nodeID);
            if (pubsub == null) {
                Toast.makeText(context, "nodeID is unavailable.", Toast.LENGTH_SHORT).show();
                return;
            }
            // 本地构造json串, 构建msgcontent
            JSONObject pubsubJson = new JSONObject();
            try {
                pubsubJson.put("nodeId", pubsub.pubsubId);
                pubsubJson.put("nodeName", pubsub.getPubsubName());
                pubsubJson.put("nodePicUrl", pubsub.iconUrl);
                pubsubJson.put("description", pubsub.getDescription());
                pubsubJson.put("qrcodeBigUrl", pubsub.qrcodeBigUrl);
            } catch (JSONException e) {
                LogTools.e(e);
            }
            // 启动分享vcard
            Intent intent = new Intent(context, TransmitActivity.class);
            // The message type tells TransmitActivity to treat msgContent as a node card rather
            // than plain text.
            intent.putExtra("msgType", MessageType.VCARD_PUBSUBNODE.getValue());
            intent.putExtra("msgContent", pubsubJson.toString());
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "nodeID is unavailable.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Serialises the whole stored entity to JSON and opens TransmitActivity with category 3 for
     * email sharing. The lookup result is passed on without a null check, so a node missing from
     * the database reaches parseObject2Json as null.
     */
    public void pubsubEmailShare() {

        PubsubEntity pubsub = PubsubDBHelper.getInstance().findById(nodeId);
        String json = JsonUtils.parseObject2Json(pubsub);// 转成json对象
        Intent intent = new Intent(activity, TransmitActivity.class);
        intent.putExtra("category", 3);// 分享
        intent.putExtra("emailMsgData", json);
        activity.startActivity(intent);

    }

    /**
     * 拼接服务号卡片的数据JSONObject
     */
    private static JSONObject getPushNOJSONObject(String nodeID, PubsubEntity mSearchPubsubVO) {
        PubsubEntity pubsubVO = PubsubDBHelper.getInstance().findById(nodeID);
        if (pubsubVO == null) {
            pubsubVO = mSearchPubsubVO;
        }
        JSONObject pubsubInfos = new JSONObject();

        if (pubsubVO != null) {
            try {
                pubsubInfos.put("MsgEntityType", "card");
                pubsubInfos.put("TemplateType", "1");
                pubsubInfos.put("LayoutType", "1");
                pubsubInfos.put("CardType", "serviceNO");
                pubsubInfos.put("Key", pubsubVO.pubsubId);
                pubsubInfos.put("Title", pubsubVO.getPubsubName());
                pubsubInfos.put("Description", pubsubVO.getDescription());
                pubsubInfos.put("PicUrl", pubsubVO.iconUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pubsubInfos;
    }

    /**
     * 添加/移除快捷方式
     */
    private void addShortCut() {
        if (hasShortcut()) {
            removeDeskShortcut();
        }
        createDeskShortCut();
    }
    
    /**
     * Centres the popup over the parent view passed to the constructor.
     */
    public void showPopupWindow(){
        if(popupWindow != null){
            // 显示窗口
            popupWindow.showAtLocation(mParent, Gravity.CENTER, 0, 0);
        }
    }
    
    public void dismissPopuoWindow(){
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }


    /**
     * 创建桌面快捷方式
     */
    public void createDeskShortCut() {
        // Picks the icon source in three cases: a node missing from the database creates nothing;
        // a null iconUrl uses the bundled drawable; otherwise a cached bitmap is reused, or the
        // image is loaded with Glide and the shortcut is added only in onResourceReady, so a load
        // that never delivers a bitmap adds no shortcut.
        PubsubEntity entity = PubsubDBHelper.getInstance().findById(nodeId);
        if (entity != null) {
            if (entity.iconUrl == null) {
                iconBitmap = BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.w3s_pubsub);
                addShortcut();
            } else {
                if (iconBitmap == null) {
                    // 下载图片
                    Glide.with(activity).load(entity.iconUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            iconBitmap = resource;
                            addShortcut();  // 创建快捷方式
                        }
                    });
                } else {
                    addShortcut();
                }
            }
        }
    }

    public void addShortcut() {

        // The icon is square: its width is set to the same dimension as the height read from the
        // resources.
        int sIconHeight = (int) activity.getResources().getDimension(R.dimen.shortcut_icon_size);
        int sIconWidth = sIconHeight;
        
        // Make sure the bitmap has the correct size
        final Bitmap icon = BitmapUtils.scaleBitmap(iconBitmap, sIconWidth, sIconHeight);
        
        // Intent to be send, when shortcut is pressed by user
        Intent addIntent = new Intent(Intent.ACTION_VIEW);

        // The shortcut opens the splash screen activity with the extras src, target and uri; the
        // uri carries nodeId as its pubsubId query parameter, so each node gets its own
        // destination.
        addIntent.setClassName(Commons.getApplicationContext(), "huawei.w3.welcome.W3SplashScreenActivity");
        // NEW_TASK is needed because the launcher starts this intent from outside any activity
        // task of the app; CLEAR_TOP drops activities above an existing splash instance.
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        addIntent.putExtra("src", 202);
        addIntent.putExtra("target", 103);
        addIntent.putExtra("uri", "activity://com.huawei.it.w3m.im/pubsubActivity?pubsubId=" + nodeId);

        // Create shortcut intent with name and icon
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // Set name
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nodeName);
        // Set Icon
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        // Don't allow multiple shortcuts for the same shortcut
        shortcutIntent.putExtra("duplicate", false);
        // Intent launched by the shortcut
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                addIntent);
        // Broadcast the intent
        activity.sendBroadcast(shortcutIntent);
    }

    /**
     * 删除桌面快捷方式
     */
    public void removeDeskShortcut() {
        // 应用程序入口
        Intent removeIntent = new Intent(Intent.ACTION_VIEW);
        // The uninstall request names the shortcut by this launch intent together with nodeName;
        // it carries none of the extras set in addShortcut.
        removeIntent.setClassName(activity, "huawei.w3.welcome.W3SplashScreenActivity");

        // 删除快捷方式的Action
        Intent shortcutIntent = new Intent(UNINSTALL_SHORT_ACTION);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, removeIntent);
        // 删除的快捷方式的名称
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nodeName);
        activity.sendBroadcast(shortcutIntent);
    }

    /**
     * 判断桌面是否已经创建快捷方式
     * 
     */
    public boolean hasShortcut() {
        // Queries the launcher's favorites provider for rows whose title equals nodeName and
        // returns true if there is at least one. The authority is chosen by SDK level, using
        // launcher settings below level 8 and launcher2 settings from 8 on. A null cursor counts
        // as no shortcut, and the cursor is closed in both outcomes.
        String AUTHORITY;
        boolean isInstallShortcut = false;
        ContentResolver cr = activity.getContentResolver();

        // 根据Build.VERSION.SDK_INT区分版本
        if (Build.VERSION.SDK_INT < 8) {
            // Android 2.2以下使用
            AUTHORITY = "com.android.launcher.settings";
        } else {
            // Android 2.2及以上使用
            AUTHORITY = "com.android.launcher2.settings";
        }
        final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/favorites?notify=true");

        Cursor c = cr.query(CONTENT_URI,
                new String[] { "title", "iconResource" }, "title=?",
                new String[] { nodeName }, null);

        if (c != null && c.getCount() > 0) {
            isInstallShortcut = true;
        }
        if (c != null) {
            c.close();
        }
        return isInstallShortcut;
    }
    
    public boolean isShowing(){
        return popupWindow.isShowing();
    }
    
    public void dismiss(){
        popupWindow.dismiss();
    }
    
    /**
     * [简要描述]:删除服务号回调接口
     */
    public interface DeleteListener{
        /**
         * Called with the clicked clear button before the popup closes.
         */
        void onDelete(View view);
    }
    
    /**
     * [简要描述]:订阅、取消订阅的回调
     */
    public interface SubscriptionListener{
        /**
         * Receives the request code passed to operateSubscription together with the non-null
         * response entity.
         */
        void onSubscription(int what,PublicNumSubscriptionEntity data);
    }
    
    /**
     * Sends a subscription request for nodeId to url and reports the result with msgWhat as the
     * code. Any earlier task is cancelled first so at most one request from this popup is pending.
     * A spinner dialog shows until onResponse or onFailure, and both paths dismiss it first. The
     * node entity is passed to the task even when the database lookup returned null.
     */
    private void operateSubscription(String url , final int msgWhat) {
        String josnParam = getSubscriptionParams(nodeId);
        MPHttpManager.cancel(mW3PubSubTask);

        final IW3ProgressDialog dialog = IMDialogFactory.getInstance().createProgressDialog(activity, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        dialog.show();
        PubsubEntity pubsubVo = PubsubDBHelper.getInstance().findById(nodeId);
        mW3PubSubTask = new W3PubSubscriptionTask(pubsubVo,msgWhat ,url, josnParam);
        MPHttpManager.asyncRequest(mW3PubSubTask, new Callback() {

            @Override
            public void onResponse(MPHttpResult result) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // The entity is cast to PublicNumSubscriptionEntity; the listener is told only
                // when the entity is non-null and a listener is set, so a null result is dropped
                // without any message.
                subData = (PublicNumSubscriptionEntity) result.getEntity();

                if (subData != null && mSubscriptionListener != null) {
                    mSubscriptionListener.onSubscription(msgWhat, subData);
                }

            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The toast always uses the unsubscribe-failure text, whatever msgWhat was; the
                // shared exception handler then shows its own error according to
                // DefaultShowErrorPolicy.
                Toast.makeText(activity,R.string.request_server_unsub_fail,Toast.LENGTH_SHORT).show();
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(
                                activity));
                errorHandler.dealException(
                        request, error);

            }
        });
    }
    
    /**
     * Builds the JSON request body with the current user, the node id, the local language, the
     * user type and a fixed resource name; if a JSONException occurs, it is printed and the fields
     * added before it are still returned.
     */
    private String getSubscriptionParams(String pubsubId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("w3User",Commons.getUserName());
            jsonObject.put("serviceNodeId",pubsubId);
            jsonObject.put("language", PubSubUtil.getLocalLanguage(activity));
            jsonObject.put("netType", PubSubUtil.getUserType());
            jsonObject.put("resource", "w3mobile");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return jsonObject.toString();
    }
    
    /**
     * On success, the conversation whose id equals nodeId is deleted, a success toast is shown,
     * and the host activity finishes with RESULT_OK. On failure, the server's error description is
     * shown when present, otherwise a generic unsubscribe-failure message.
     */
    private void cancelSubHancler(PublicNumSubscriptionEntity subData) {
        if(subData.isSuccess()) {
            ConversationDbHelper.getInstance().deleteByConversationId(nodeId);
            
            Toast.makeText(activity,R.string.request_server_unsub_sucess,Toast.LENGTH_SHORT).show();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            if (!TextUtils.isEmpty(subData.getErrorDesc())) {
                Toast.makeText(activity, subData.getErrorDesc(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity,R.string.request_server_unsub_fail,Toast.LENGTH_SHORT).show();
            }
        }
    }
}
