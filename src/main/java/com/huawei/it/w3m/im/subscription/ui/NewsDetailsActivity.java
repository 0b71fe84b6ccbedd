/*
 * Shows one news article from a subscription account in a web view and adds the account's share,
 * collect, comment and like actions around it. onCreate resolves the article URL, title, account
 * and message ids from intent extras or from a Base64 JSON launch argument, then loads the page.
 * Each page-finished message from the web view base class triggers a permission request. Its
 * response decides whether the popup menu and the comment/like bar are built, and the bar then
 * asks for comment and like counts. All three HTTP tasks are kept in fields so a newer request
 * cancels the older one and onDestroy cancels whatever is still pending.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.hwa.android.mobstat.StatService;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.W3SPopupMenu;
import com.huawei.it.w3m.im.commom.widget.W3SPopupMenuItem;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.commom.widget.dialog.W3ProgressDialog;
import com.huawei.it.w3m.im.subscription.common.PubSubRecallUtil;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.db.WhiteListDBHelper;
import com.huawei.it.w3m.im.subscription.entity.DocSummaryEntity;
import com.huawei.it.w3m.im.subscription.entity.NewsPermissionEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.subscription.task.MediaPlayUrlAsyncTask;
import com.huawei.it.w3m.im.subscription.task.W3PubNewsPermissionTask;
import com.huawei.it.w3m.im.subscription.task.W3PubsubNewsDeatailsPraiseTask;
import com.huawei.it.w3m.im.subscription.task.W3PubsubNewsDeatailsSummaryTask;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MD5;
import com.huawei.w3.mobile.core.utility.MDMUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;
import com.huawei.w3.osgi.BundleTile;
import com.huawei.w3.osgi.HostAppUtils;

import huawei.w3.localapp.collections.CollectionDBManager;
import huawei.w3.localapp.collections.CollectionInfo;
import huawei.w3.localapp.collections.CollectionsManager;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.cordova.w3m.W3mPluginInterface;
import org.apache.cordova.widget.CordovaWebViewBaseActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps the article's identity (URL, MD5 doc id, message ids, account entity, raw
 * server JSON) in fields, because the web view callbacks, HTTP callbacks and menu handlers all run
 * later and read the same state.
 */
public class NewsDetailsActivity extends CordovaWebViewBaseActivity implements BundleTile, W3mPluginInterface {

    private final String TAG = NewsDetailsActivity.class.getSimpleName();

    /**
     * Request code for the account details screen. onActivityResult finishes this activity for any
     * result coming back with this code.
     */
    private static final int CODE_REQUEST_CHATDETAIL = 50;

    /**
     * Null until the first permission response reaches initView, which is why updateDetailsUI
     * checks it before hiding it.
     */
    private LinearLayout bottomeLayout;

    private LinearLayout praiseLayout;

    private ImageView praiseImageView;

    private TextView praiseTextView;

    private TextView commentTv;

    /**
     * Summary, praise and permission tasks are held so MPHttpManager.cancel can drop a pending
     * request before a new one starts, and again in onDestroy.
     */
    private W3PubsubNewsDeatailsSummaryTask newsTask;

    private W3PubsubNewsDeatailsPraiseTask mPraiseTask;

    private W3PubNewsPermissionTask mPermissionTask;

    // 点赞数量
    private int likeCount ;

    /**
     * Starts from the summary response and is flipped locally on each like tap, without waiting
     * for the server.
     */
    private boolean isPraised;

    // 文章路径的MD5值
    private String currentDocId;

    // 文章docId
    private String msgId;

    // 文章路径
    private String currentDocUrl;

    // 文章标题
    private String news_title;

    /**
     * The account the article belongs to. It can come from the "pubsubVO" extra, a database lookup
     * in openFromAd, or GetPubsubDetailAsyncTask, and it stays null when none of these finds it.
     */
    private PubsubEntity mPubsubVo;

    /**
     * Set only by the image_link_params launch branch, where it is written into the generated
     * server JSON as the article's item id.
     */
    private String itemId  = null;

    /**
     * isCanLook and isComment hold the last permission response. The bottom bar and the
     * look-comment menu item appear only when both are true.
     */
    private boolean isCanLook;

    private boolean isComment;

    /**
     * Created in initWebView and cancelled in onDestroy.
     */
    private Timer timer = null;

    /**
     * Result of openFromAd. When true, the "news_title" extra is not allowed to replace the title
     * read from the launch argument.
     */
    private boolean isFromOther = false;

    /**
     * When set, finish() also starts the main activity.
     */
    private boolean isFromAd = false;

    /**
     * isFromIndonesia and isFromCollection send transmit, collect and email share through the
     * newsServerData-based paths instead of the pushed-message paths.
     */
    private boolean isFromIndonesia = false;

    private boolean isFromCollection = false;

    /**
     * One-article message JSON, either taken as-is from the launch argument or generated by
     * buildNewsJson. Empty means no such data, and the bundle-based share and collect then do
     * nothing.
     */
    private String newsServerData = "";

    private boolean isFromHwbus = false;

    /**
     * Node id read from the launch argument. onCreate uses it to fetch the account in the
     * background when the local lookup gave nothing.
     */
    private String pubsubId = null;

    /**
     * 头标题
     */
    private TextView mTitleText;

    /**
     * 来源新闻推送
     */
    private PubsubMessageEntity mPublicNoMsg;

    /**
     * 来源收藏
     */
    private boolean isCollectionFrom;

    private MPImageButton mLeftButton;
    private MPImageButton mRightButton;

    /**
     * Message id checked against the recall list before like, transmit, collect and email share.
     * Launch arguments set it first, then initWebView falls back to the "msgId" extra, then to the
     * pushed message.
     */
    private String recallMsgId;

    /**
     * 是否显示右边按钮和底部布局
     */
    private boolean isShow;
    /**
     * Server message JSON passed in the generic launch argument. transmitPubMsgFromCollection
     * shares from it.
     */
    private String pubMsg_Serve;

    /**
     * Built by initRightMenu from a permission response. Until then it is null and tapping the
     * right button has no effect.
     */
    private W3SPopupMenu rightMenu;
    /**
     * True for task-service pages. Such pages keep the right button hidden and get a version query
     * parameter appended when loaded.
     */
    private boolean isHxTask;

    /**
     * Created lazily on the first page start and reused for every later page load in this
     * activity.
     */
    private W3ProgressDialog progressDialog;

    /**
     * 从广告跳转进来
     */
    private boolean openFromAd() {
        // Launch arguments arrive as a map under "w3_bundle_args". The first matching key wins,
        // checked in the order image_link_params, hwbus, indonesia, mobile_content, and otherwise
        // a generic payload. Each value is Base64 text of a JSON object.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("w3_bundle_args")) {
            @SuppressWarnings("unchecked")
            HashMap<Object, Object> mHashMap = (HashMap<Object, Object>) bundle.get("w3_bundle_args");
            Map<String, String> dataMap = Utils.convertObjectMapByClass(mHashMap, String.class, String.class);
            if (dataMap != null) {
                // Builds a one-article message with buildNewsJson so later share and collect code
                // can treat this launch like a pushed message. isComment still holds its default
                // false here, because permissions have not been fetched yet, so 0 is written for
                // it.
                if(dataMap.containsKey("image_link_params")){
                    isFromIndonesia = true;
                    isFromAd = true;
                    String paramStr = dataMap.get("image_link_params");
                    String jsonStr = new String(android.util.Base64.decode(paramStr, Base64.NO_WRAP));
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        currentDocUrl = jsonObj.optString("PicLink");
                        news_title = jsonObj.optString("title");
                        itemId = jsonObj.optString("ItemId");
                        pubsubId = jsonObj.optString("nodeID");
                        mPubsubVo = PubsubDBHelper.getInstance().findById(pubsubId);
                        // A successful parse returns true, marking the launch as from outside so
                        // the intent's title extra cannot replace the one read here.
                        newsServerData=buildNewsJson(news_title,currentDocUrl,itemId,isComment?1:0,"","").toString();
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(dataMap.containsKey("hwbus")){
                    String paramStr = dataMap.get("hwbus");
                    String jsonStr = new String(android.util.Base64.decode(paramStr, Base64.NO_WRAP));
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        currentDocUrl = jsonObj.optString("h5url");
                        news_title = jsonObj.optString("title");
                        isFromHwbus = true;
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(dataMap.containsKey("indonesia")){
                    isFromIndonesia = true;
                    String paramStr = dataMap.get("w3_bundle_args");
                    String jsonStr = new String(android.util.Base64.decode(paramStr, Base64.NO_WRAP));
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        news_title =jsonObj.optString("title");
                        pubsubId = jsonObj.optString("nodeID");
                        mPubsubVo = PubsubDBHelper.getInstance().findById(pubsubId);
                        currentDocUrl = jsonObj.optString("url");
                        newsServerData = jsonObj.optString("serverData");
                        JSONObject serverDataObj = new JSONObject(newsServerData);
                        JSONArray array = serverDataObj.getJSONArray("Articles");
                        JSONObject articlesObj = array.getJSONObject(0);
                        recallMsgId = articlesObj.optString("itemId");
                        return true;
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if (dataMap.containsKey("mobile_content")) {
                    isFromCollection = true;
                    String paramStr = dataMap.get("mobile_content");
                    String jsonStr = new String(android.util.Base64.decode(paramStr, Base64.NO_WRAP));
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        recallMsgId = jsonObj.optString("ItemId");
                        pubsubId = jsonObj.optString("nodeId");
                        mPubsubVo = PubsubDBHelper.getInstance().findById(pubsubId);
                        currentDocUrl = jsonObj.optString("webUrl");
                        news_title = jsonObj.optString("title");
                        String picUrl = jsonObj.optString("picUrl");
                        newsServerData=buildNewsJson(news_title,currentDocUrl,recallMsgId,isComment?1:0,picUrl,"").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    String paramStr = dataMap.get("w3_bundle_args");
                    String jsonStr = new String(android.util.Base64.decode(paramStr, Base64.NO_WRAP));
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        recallMsgId = jsonObj.optString("msgId");
                        currentDocUrl = jsonObj.optString("url");
                        news_title = jsonObj.optString("title");
                        pubsubId = jsonObj.optString("nodeID");
                        if (!TextUtils.isEmpty(pubsubId)) {
                            mPubsubVo = PubsubDBHelper.getInstance().findById(pubsubId);
                        }
                        getIsCollectionFrom(jsonObj.optString("isCollectionFrom"));
                        pubMsg_Serve = jsonObj.optString("PubMsg_Serve");
                    } catch (JSONException e) {
                        LogTools.e(e);
                    }
                }
            }
        }

        // Reached when there are no launch arguments, when the mobile_content or generic branch
        // ran, or when one of the first three branches failed to parse.
        return false;
    }

    /**
     * Only the exact text "true" sets the flag and any other text clears it. Null leaves the
     * current value, so a missing intent extra in initTitleBar keeps what the launch argument set.
     */
    private void getIsCollectionFrom(String temp) {
        if (temp != null) {
            isCollectionFrom = temp.equals("true");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: intent extras first, then openFromAd, which may overwrite mPubsubVo,
        // then the URL fallback, then initWebView before initTitleBar. The title bar reads the
        // title initWebView may have replaced, and mRightButton must exist before the account
        // checks below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pubsub_news_details_layout);
        // Resizes the window when the soft keyboard opens so page inputs stay visible.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPublicNoMsg = (PubsubMessageEntity) getIntent().getSerializableExtra("pubMsg");
        mPubsubVo = (PubsubEntity) getIntent().getSerializableExtra("pubsubVO");
        isFromOther = openFromAd();
        // Without a URL from the launch argument or the "url" extra there is nothing to show, so
        // the activity closes before any view setup.
        if (TextUtils.isEmpty(currentDocUrl)) {
            currentDocUrl = getIntent().getStringExtra("url");
            if (TextUtils.isEmpty(currentDocUrl)) {
                finish();
                return;
            }
        }
        initWebView();
        initTitleBar();
        // Account unknown but node id present: the menu stays hidden while
        // GetPubsubDetailAsyncTask loads the account and then requests permissions itself.
        if (mPubsubVo == null&&pubsubId!=null) {
            mRightButton.setVisibility(View.INVISIBLE);
            new GetPubsubDetailAsyncTask().execute(pubsubId);
        } else if (mPubsubVo != null && mPubsubVo.isBlacked) {
            mRightButton.setVisibility(View.INVISIBLE);
            isShow = false;
        }
    }

    private void initTitleBar() {
        // The intent extra, when present, overrides any isCollectionFrom value set from launch
        // arguments.
        getIsCollectionFrom(getIntent().getStringExtra("isCollectionFrom"));
        // isShow defaults to true. onCreate may turn it off afterwards for a blacked account.
        isShow = getIntent().getBooleanExtra("show", true);

        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        mTitleBar.setBackgroundColor(0xfff8f8f8);
        mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                jsClose();
            }
        });

        mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        mRightButton.setVisibility(View.VISIBLE);
        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);

        // Title preference: account name, then the article title, then the default string
        // resource.
        if (mPubsubVo != null) {
            mTitleText.setText(mPubsubVo.getPubsubName());
        } else {
            if (news_title == null) {
                mTitleText.setText(R.string.pub_news_details_mid_title);
            } else {
                mTitleText.setText(news_title);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the left button's listener, so the hardware back key and the title-bar
        // button take the same jsClose path.
        if (mLeftButton != null) {
            mLeftButton.performClick();
        }
    }

    /**
     * 更新右边标题栏和底部
     */
    private void updateRightAndBottom() {
        // Runs on every page-finished message. It reinstalls the toggle listener and asks for
        // permissions again each time, and does nothing when isShow is false.
        if (isShow) {
            mRightButton.setBackgroundResource(R.drawable.navigation_right_bar_more_selector);
            mRightButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (rightMenu != null) {
                        if (rightMenu.isShowing()) {
                            rightMenu.dismiss();
                        } else {
                            rightMenu.showNewPopUp(v);
                        }
                    }
                }
            });
            // Task pages keep the button hidden even though the permission request below still
            // runs.
            if(isHxTask){
                mRightButton.setVisibility(View.INVISIBLE);
            }
            getShowPermission();
        }
    }
    private void getShowPermission() {
        // An unknown account sends an empty node id. msgId is the messageDataId parsed from the
        // URL and can be null.
        String nodeId;
        if (mPubsubVo == null) {
            nodeId = "";
        } else {
            nodeId = mPubsubVo.pubsubId;
        }
        String rquest_url = PubSubUtil.getNewsPermissionUrl(NewsDetailsActivity.this);
        // Cancelling first means only the latest request can reach initView.
        MPHttpManager.cancel(mPermissionTask);
        String permissionParams = getPermissionParams(nodeId, msgId);
        mPermissionTask = new W3PubNewsPermissionTask(rquest_url, permissionParams);
        MPHttpManager.asyncRequest(mPermissionTask, new Callback() {

            @Override
            public void onResponse(MPHttpResult result) {
                // A null entity changes nothing, so the menu and bottom bar stay unbuilt. A
                // non-null one stores both flags and rebuilds them through initView.
                NewsPermissionEntity permissionData = (NewsPermissionEntity) result.getEntity();
                if (permissionData != null) {
                    isCanLook = permissionData.isCanLook();
                    isComment = permissionData.isComment();
                    initView();
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Failures are only reported through the default error display. Flags and views
                // stay as they were.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(
                        NewsDetailsActivity.this));
                errorHandler.dealException(request, error);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The "isAddCommentSuccess" preference flag is written elsewhere. When set, counts are
        // refreshed and the page reloaded, then the flag is cleared so the refresh happens once
        // per flag.
        SharedPreferencesUtils preferenceUtils = SharedPreferencesUtils.getInstance();
        boolean isCommentSuccess = preferenceUtils.getBoolean("isAddCommentSuccess");
        if (isCommentSuccess) {
            getSummaryDatas();
            loadWebView();
            preferenceUtils.putBoolean("isAddCommentSuccess", false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The URL-derived values are computed from the final URL before the first load, because
        // the page-finished handling reads them.
        timer = new Timer();
        // A plain substring test on the URL decides whether the page is a task-service page.
        isHxTask = currentDocUrl.contains("corp.example/m/Service/MEAPRESTServlet?service=hxtask");
        // For example, a URL containing "messageDataId=42&lang=en" gives msgId "42". See getDocId.
        msgId = getDocId(currentDocUrl);
        // MD5 of the full URL string. It serves as the doc id for summary, praise and comment
        // requests, so any change to the URL gives a different id.
        currentDocId = getMD5(currentDocUrl);
        if (!isFromOther) {
            String title = getIntent().getStringExtra("news_title");
            if (!TextUtils.isEmpty(title)) {
                news_title = title;
            }
        }

        // Only null triggers the fallbacks. A value set from launch arguments, even an empty one,
        // is kept.
        if (recallMsgId == null) {
            recallMsgId =  getIntent().getStringExtra("msgId");
            if (TextUtils.isEmpty(recallMsgId)) {
                if (mPublicNoMsg != null) {
                   recallMsgId =  mPublicNoMsg.msgId;
                }
            }
        }
        loadWebView();
    }

    @Override
    protected void onCordovaMessage(String id, Object data) {
        // The base class forwards web view lifecycle events by id. Each finished page dismisses
        // the spinner, hides the bottom bar, then requests permissions again, which may show the
        // bar once more.
        if ("onPageFinished".equals(id)) {
            if (isCanOperateProgressDialog()) {
                progressDialog.dismiss();
            }
            updateDetailsUI();
            updateRightAndBottom();
        }else if("onPageStarted".equals(id)){
            showProcessDiaLog();
        }
    }

    protected void showProcessDiaLog(){
        // Cancelable by back or an outside touch. It is shown only while the activity is not
        // finishing.
        if(progressDialog==null){
            progressDialog = new W3ProgressDialog(this, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        }
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        if(isCanOperateProgressDialog()){
            progressDialog.show();
        }
    }

    protected boolean isCanOperateProgressDialog(){
        // Guards both show and dismiss so the dialog is never touched after finish() or before it
        // exists.
        return !isFinishing()&&progressDialog!=null;
    }

    private void loadWebView() {
        // Example: "…/hxplatform/page?id=7" becomes "…/hxplatform/page?id=7&isSupportHXMedia=y". A
        // URL without "?", or one already carrying the flag, is loaded unchanged.
        if (currentDocUrl != null) {
            String tempNewsUrl = "";
            if (currentDocUrl.contains("?") && !currentDocUrl.contains("isSupportHXMedia")
                    && currentDocUrl.contains("hxplatform")) {
                tempNewsUrl = currentDocUrl + "&isSupportHXMedia=y";
            }
            if (TextUtils.isEmpty(tempNewsUrl)) {
                tempNewsUrl = currentDocUrl;
            }

            // Task pages get "?" added when missing, then "&w3mVersion=" plus the version name
            // with its "W3.Android." prefix removed. For example, "…/task" becomes
            // "…/task?&w3mVersion=" followed by the remaining version text.
            if(isHxTask){
                if (!tempNewsUrl.contains("?")) {
                    tempNewsUrl = tempNewsUrl + "?";
                }
                tempNewsUrl = tempNewsUrl + "&w3mVersion=" + Commons.getVersionName().replace("W3.Android.", "");
            }
            loadUrl(tempNewsUrl);
        }
    }

    protected void updateDetailsUI() {
        // Hides the bar at every page finish. Only a later permission response through initView
        // can show it again.
        if(bottomeLayout!=null)
        bottomeLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on each permission response. It rebuilds the popup menu and rebinds listeners each
     * time, and shows the bar only when isShow, isCanLook and isComment are all true.
     */
    public void initView() {

        bottomeLayout = (LinearLayout) findViewById(R.id.pubsub_news_details_bottom);
        if (!isShow) {
            bottomeLayout.setVisibility(View.GONE);
        } else {
            if (isCanLook && isComment) {
                initRightMenu(true, isCollectionFrom);
                bottomeLayout.setVisibility(View.VISIBLE);
                LinearLayout commentLayout = (LinearLayout) findViewById(R.id.pubsub_news_details_comment_layout);
                commentLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The comment screen gets the URL, MD5 doc id, title and recall message
                        // id, the same set the look-comment menu item sends.
                        Intent commentIntent = new Intent(NewsDetailsActivity.this, PubsubCommentsActivity.class);
                        commentIntent.putExtra("url", currentDocUrl);
                        commentIntent.putExtra("docId", currentDocId);
                        commentIntent.putExtra("docName", news_title);
                        commentIntent.putExtra("msgId", recallMsgId);
                        startActivity(commentIntent);
                    }
                });
                commentTv = (TextView) findViewById(R.id.pubsub_news_details_commone_tv);
                praiseLayout = (LinearLayout) findViewById(R.id.pubsub_news_details_praise_layout);
                praiseLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 获取撤回列表

                        boolean isReCall = PubSubRecallUtil.newInstance().isRecallMsg(""+recallMsgId);

                        if (isReCall) {
                            Toast.makeText(NewsDetailsActivity.this, R.string.pub_sub_server_recall_tosat,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The UI is updated optimistically and the layout is made clickable
                            // again within the same tap. Example: with likeCount 3 and already
                            // liked, a tap sends status "0", sets likeCount to 2 and shows the
                            // label with " (2)". From 1 it drops to 0 and shows the bare label.
                            praiseLayout.setClickable(false);
                            String praiseUrl = PubSubUtil.getPraiseUrl(NewsDetailsActivity.this, currentDocId);
                            MPHttpManager.cancel(mPraiseTask);
                            if (isPraised) {
                                String jsonParm = getCacelPraiseParams();
                                mPraiseTask = new W3PubsubNewsDeatailsPraiseTask(praiseUrl, jsonParm);
                                isPraised = !isPraised;
                                praiseLayout.setClickable(true);
                                likeCount--;
                                if (likeCount > 0) {
                                    praiseTextView.setText(NewsDetailsActivity.this.getResources().getString(
                                            R.string.pubsub_news_details_praise_text)
                                            + " (" + likeCount + ")");
                                } else {
                                    praiseTextView.setText(NewsDetailsActivity.this.getResources().getString(
                                            R.string.pubsub_news_details_praise_text));
                                }
                                praiseImageView.setImageResource(R.drawable.pubsub_news_details_praise_icon_unsel);
                            } else {
                                String jsonParm = getPraiseParams();
                                mPraiseTask = new W3PubsubNewsDeatailsPraiseTask(praiseUrl, jsonParm);
                                isPraised = !isPraised;
                                praiseLayout.setClickable(true);
                                // The pre-increment inside the concatenation updates likeCount
                                // before it is printed: 0 becomes 1 and shows " (1)".
                                praiseTextView.setText(NewsDetailsActivity.this.getResources().getString(
                                        R.string.pubsub_news_details_praise_text)
                                        + " (" + ++likeCount + ")");
                                praiseImageView.setImageResource(R.drawable.pubsub_news_details_praise_icon_sel);
                            }
                            // No callback is passed, so the server's answer is never read and the
                            // local state is not rolled back if the request fails.
                            MPHttpManager.asyncRequest(mPraiseTask, null);
                        }
                    }
                });
                // Looked up after the listener is set but before any click can happen, and before
                // the summary response writes into them.
                praiseImageView = (ImageView) findViewById(R.id.pubsub_news_details_praise_iv);
                praiseTextView = (TextView) findViewById(R.id.pubsub_news_details_praise_tv);
                // Fills the comment and like counts and the like icon state.
                getSummaryDatas();
            } else {
                // Without both permissions the menu is built without the look-comment item and the
                // bar stays hidden.
                initRightMenu(false, isCollectionFrom);
                bottomeLayout.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Items are added in a fixed order: transmit, collect unless opened from a collection, look
     * comment when allowed, account, email share. Clicks are dispatched by each item's title id.
     * The parameter isComment shadows the field.
     */
    private void initRightMenu(boolean isComment, boolean isCollecionFrom) {
        rightMenu = new W3SPopupMenu(this);
        rightMenu.addItem(new W3SPopupMenuItem(this, R.string.w3s_transmit, R.drawable.pub_news_details_share_icon));
        if (!isCollecionFrom) {
            // 非收藏页面来源推送
            rightMenu.addItem(new W3SPopupMenuItem(this, R.string.w3s_collect,
                    R.drawable.pub_news_details_collection_icon));
        }
        if (isComment) {
            rightMenu.addItem(new W3SPopupMenuItem(this, R.string.w3s_look_comment,
                    R.drawable.pub_news_details_look_comment_icon));
        }
        rightMenu.addItem(new W3SPopupMenuItem(this, R.string.w3s_look_pubnum, R.drawable.w3s_pubsub));
        rightMenu.addItem(new W3SPopupMenuItem(this, R.string.w3s_email_share,
                R.drawable.pub_news_details_email_share_icon));
        rightMenu.setItemClickListener(new W3SPopupMenu.ItemClickListener() {
            @Override
            public void onItemClick(W3SPopupMenuItem item) {
                doOnclickMenuItem(item);
            }
        });

    }
    private void doCollectionFromBundle(){
        // Reads the first article with the same layout buildNewsJson writes. If parsing fails the
        // fields stay empty, but a collection entry is still added. mPubsubVo is dereferenced, so
        // the account must already be known.
        if (!TextUtils.isEmpty(newsServerData)) {
           String json = newsServerData;
           String newsHref = "";
           String newsTitle = "";
           String newsPicUrl = "";
           String itemId = "";
           try {
                JSONObject serverDataObj = new JSONObject(json);
                JSONArray array = serverDataObj.getJSONArray(Util.JSON_ARTICLES);
                JSONObject object = array.getJSONObject(0);
                JSONObject item = object.getJSONObject(Util.JSON_ITEM);
                itemId = object.optString(Util.JSON_ITEM_ID);
                newsHref = item.optString(Util.JSON_PIC_LINK);
                newsTitle = item.optString(Util.JSON_PUT_TITLE);
                newsPicUrl = item.optString(Util.JSON_PUT_PICURL);
           } catch (JSONException e) {
               e.printStackTrace();
           }
           CollectionInfo collectionInfo = new CollectionInfo();
           collectionInfo.title = mPubsubVo.getPubsubName();
           collectionInfo.titleIcon = mPubsubVo.iconUrl;
           collectionInfo.from = getString(R.string.pubnews_from); // 消息来源
           // Type, status, source and business code are the same fixed values doCollection writes.
           collectionInfo.type = "3";
           collectionInfo.status = "1";
           collectionInfo.clientVersion = "";
           collectionInfo.source = "w3mobile";
           collectionInfo.businessCode = "5002";
           collectionInfo.pcurl = newsHref;
           collectionInfo.bookmarkName = newsTitle;
           collectionInfo.bookmarkIcon = newsPicUrl;
           // This JSON is what the mobile_content launch branch parses when the saved item is
           // opened again.
           collectionInfo.mobileContent = getMobileContentFromBundle(collectionInfo,itemId);
           CollectionsManager.getInstance().addCollection(collectionInfo, new CollectionDBManager.ResultCallback() {

                @Override
                public void onResult(boolean result) {
                    if (result) {
                        Toast.makeText(NewsDetailsActivity.this, getString(R.string.w3s_collect_success),
                        Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewsDetailsActivity.this, getString(R.string.w3s_collect_fail),
                        Toast.LENGTH_SHORT).show();
                    }
                }
           });
        }
    }
    private void sharePubsubFromIndonesia(){
         // Does nothing without an account or stored server data. The share is always built for
         // article index 0.
         if (mPubsubVo != null) {
             if (TextUtils.isEmpty(newsServerData)) {
                 LogTools.d(TAG, "Server data is null");
             } else {
                 try {
                     JSONObject jsonObject = new JSONObject(newsServerData);
                     PubSubUtil.setNewArticlesForMoreNews(jsonObject, 0);
                     PubSubUtil.setPubsubSrc(jsonObject, mPubsubVo);
                     PubSubUtil.shared(this, "single_news", jsonObject.toString(), null);
                 } catch (JSONException e) {
                     LogTools.e(TAG, e);
                 }
             }
         }
    }

    /**
     * 处理选项框点击的事件
     *
     * @param item
     */
    protected void doOnclickMenuItem(W3SPopupMenuItem item) {

        // Transmit, collect and email share are blocked with a toast for recalled messages. Every
        // case ends at the final dismiss, except account details with no account, which dismisses
        // and returns early. The inner breaks still leave the switch and reach that dismiss.
        switch (item.mTitleId) {
            case R.string.w3s_transmit:
                if (PubSubRecallUtil.newInstance().isRecallMsg(recallMsgId)) {
                    Toast.makeText(NewsDetailsActivity.this, R.string.pub_sub_server_recall_tosat, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // An index of -1 means the screen was not opened for a specific article of a
                    // multi-article message.
                    boolean isPubsubHistory = getIntent().getBooleanExtra("isPubsubHistory", false);
                    int itemIndex = getIntent().getIntExtra("pubsubMoreNewsIndex", -1);
                        // Routing: launch-argument sources share from newsServerData. Otherwise
                        // history uses the pushed message, collection-opened pages use
                        // pubMsg_Serve, and everything else reads the stored chat message.
                        if (isFromIndonesia || isFromCollection) {
                            sharePubsubFromIndonesia();
                            break;
                        }
                        if (isPubsubHistory) {
                            transmitPubsubHistory(itemIndex);
                        } else {
                            if(isCollectionFrom){
                                transmitPubMsgFromCollection(itemIndex);
                            }else{
                                transmitPubsubButHistory(itemIndex);
                            }
                        }
                }
                break;
            case R.string.w3s_collect:
                if (PubSubRecallUtil.newInstance().isRecallMsg(recallMsgId)) {
                    Toast.makeText(NewsDetailsActivity.this, R.string.pub_sub_server_recall_tosat, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Launch-argument sources save from newsServerData. Others go through
                    // doCollection, which needs both the account and the pushed message.
                    if(isFromIndonesia || isFromCollection){
                        doCollectionFromBundle();
                        break;
                    }
                    doCollection();
                }
                break;
            case R.string.w3s_look_pubnum:
                if (mPubsubVo == null) {
                    rightMenu.dismiss();
                    return;
                }

                // Started for a result. Any result with this request code closes this screen in
                // onActivityResult.
                String nodeId = mPubsubVo.pubsubId;

                Intent detailsIntent = new Intent(NewsDetailsActivity.this, W3PubSubDetailsActivity.class);
                detailsIntent.putExtra("PUBSUB_NODE_ID", nodeId);
                detailsIntent.putExtra("PUBSUB_OBJECT_VALUE", mPubsubVo);
                detailsIntent.putExtra("fromNewsDetails", true);
                startActivityForResult(detailsIntent, CODE_REQUEST_CHATDETAIL);
                break;
            case R.string.w3s_look_comment:
                Intent commentIntent = new Intent(NewsDetailsActivity.this, PubsubCommentsActivity.class);
                commentIntent.putExtra("url", currentDocUrl);
                commentIntent.putExtra("docId", currentDocId);
                commentIntent.putExtra("docName", news_title);
                commentIntent.putExtra("msgId", recallMsgId);
                startActivity(commentIntent);
                break;
            case R.string.w3s_email_share:
                if (PubSubRecallUtil.newInstance().isRecallMsg("" + recallMsgId)) {
                    Toast.makeText(NewsDetailsActivity.this, R.string.pub_sub_server_recall_tosat, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // For a missing index the extra gives -1, which is passed on to the email JSON
                    // builder unchanged.
                    int index = getIntent().getIntExtra("pubsubMoreNewsIndex", -1);
                    String serverData;
                    if(isFromIndonesia||isFromCollection){
                        serverData = newsServerData;
                    }else{
                        if (mPublicNoMsg != null) {
                            serverData = mPublicNoMsg.serverData;
                        } else {
                            serverData = getIntent().getStringExtra("PubMsg_Serve");
                        }
                    }
                    String data;
                    // Launch-argument sources build the email body from newsServerData. Others
                    // build it from the pushed message and the article index.
                    if(isFromIndonesia || isFromCollection){
                        data = PubSubUtil.getPubsubEmailShareFromBundle(newsServerData);
                    }else{
                        data = PubSubUtil.getPubsubEmaiShareJson(mPublicNoMsg, index);
                    }
                    PubSubUtil.sharedEmail(NewsDetailsActivity.this, data,
                            PubSubUtil.getPubNameForEmail(mPubsubVo));
                }
                break;
            default:
                break;

        }
        rightMenu.dismiss();
    }

    /**
     * 是否来源于推送历史
     *
     * @param itemIndex
     */
    private void transmitPubsubHistory(int itemIndex) {
        // Nothing happens without a pushed message or when its server data is empty.
        String jsonServerData = null;
        if (mPublicNoMsg != null) {
            jsonServerData = mPublicNoMsg.serverData;
            if (TextUtils.isEmpty(jsonServerData)) {
                LogTools.d(TAG, "pusub history server data is null");
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(jsonServerData);
                    // The index reaches setNewArticlesForMoreNews only when one was given, so -1
                    // shares the message's articles as stored.
                    if (-1 != itemIndex) {
                        PubSubUtil.setNewArticlesForMoreNews(jsonObject, itemIndex);
                    }
                    PubSubUtil.setPubsubSrc(jsonObject, mPubsubVo);
                    PubSubUtil.shared(NewsDetailsActivity.this, "single_news", jsonObject.toString(), null);
                } catch (JSONException e) {
                    LogTools.e(TAG, e);
                }
            }
        }
    }

    private void transmitPubMsgFromCollection(int itemIndex){
        // Shares from the server message passed in the generic launch argument.
        String pubMsgSeverData = pubMsg_Serve;
         if (TextUtils.isEmpty(pubMsgSeverData)) {
             LogTools.d(TAG, "pusub history server data is null");
         } else {
             try {
                 JSONObject jsonObject = new JSONObject(pubMsgSeverData);
                 if (-1 != itemIndex) {
                     PubSubUtil.setNewArticlesForMoreNews(jsonObject, itemIndex);
                 }
                 // The account is reloaded from the database by id before being attached, so
                 // mPubsubVo must be non-null here.
                 PubsubEntity vo = PubsubDBHelper.getInstance().findById(mPubsubVo.pubsubId);
                 PubSubUtil.setPubsubSrc(jsonObject, vo);
                 PubSubUtil.shared(NewsDetailsActivity.this, "single_news", jsonObject.toString(), null);
             } catch (JSONException e) {
                 LogTools.e(TAG, e);
             }
         }
    }

    private void transmitPubsubButHistory(int itemIndex) {
        // 根据msgId获取serverData内容
        String msgId;
        // Prefers the resolved recall id and falls back to the "msgId" extra.
        if (recallMsgId == null) {
            msgId = getIntent().getStringExtra("msgId");
        } else {
            msgId = recallMsgId;
        }
        if (msgId == null || msgId.trim().equals("")) {
            Toast.makeText(NewsDetailsActivity.this, "MsgId is empty, share failed.", Toast.LENGTH_SHORT).show();
        } else {
            // The shared JSON is the stored chat message content found by packet id. If no record
            // is found, nothing happens and no message is shown.
            MsgEntity msgEntity = MsgDbHelper.getInstance().queryMsgByPacketId(msgId);
            if (msgEntity != null) {
                try {
                    JSONObject jsonObject = new JSONObject(msgEntity.msgContent);
                    if (-1 != itemIndex) {
                        PubSubUtil.setNewArticlesForMoreNews(jsonObject, itemIndex);
                    }
                    PubsubEntity vo = PubsubDBHelper.getInstance().findById(mPubsubVo.pubsubId);
                    PubSubUtil.setPubsubSrc(jsonObject, vo);
                    PubSubUtil.shared(NewsDetailsActivity.this, "single_news", jsonObject.toString(), null);
                } catch (Exception e) {
                    LogTools.e(TAG, e);
                    Toast.makeText(NewsDetailsActivity.this, "Share failed.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Picks the article at itemIndex, or the first one for a negative index, to get its itemId. On
     * a JSON error it returns whatever keys were already added.
     */
    private String getMobileContent(CollectionInfo collectionInfo, int itemIndex) {
        JSONObject object = new JSONObject();
        String itemId;
        try {
            JSONArray articles = new JSONObject(mPublicNoMsg.serverData).getJSONArray("Articles");
            JSONObject item;
            if (itemIndex >= 0) {
                item = articles.getJSONObject(itemIndex);
            } else {
                item = articles.getJSONObject(0);
            }
            itemId = item.optString("itemId");
            object.put("nodeId", mPubsubVo.pubsubId);
            object.put("nodeName", mPubsubVo.name);
            object.put("nodeNameEn", mPubsubVo.nameEn);
            object.put("webUrl", collectionInfo.pcurl);
            object.put("picUrl", collectionInfo.bookmarkIcon);
            object.put("ItemId", itemId);
            object.put("title", collectionInfo.bookmarkName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(object);
    }

    /**
     * Same keys as getMobileContent, with the item id given by the caller instead of read from the
     * pushed message.
     */
    private String getMobileContentFromBundle(CollectionInfo collectionInfo,String itemId) {
        JSONObject object = new JSONObject();
        try {
            object.put("nodeId", mPubsubVo.pubsubId);
            object.put("nodeName", mPubsubVo.name);
            object.put("nodeNameEn", mPubsubVo.nameEn);
            object.put("webUrl", collectionInfo.pcurl);
            object.put("picUrl", collectionInfo.bookmarkIcon);
            object.put("ItemId", itemId);
            object.put("title", collectionInfo.bookmarkName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(object);
    }

    private void doCollection() {
        // Requires both the account and the pushed message. Without them the menu item does
        // nothing.
        if (mPubsubVo != null && mPublicNoMsg != null) {
            int itemIndex = getIntent().getIntExtra("pubsubMoreNewsIndex", -1);
            CollectionInfo collectionInfo = new CollectionInfo();
            collectionInfo.title = mPubsubVo.getPubsubName();
            collectionInfo.titleIcon = mPubsubVo.iconUrl;
            collectionInfo.from = getString(R.string.pubnews_from); // 消息来源
            collectionInfo.type = "3";
            collectionInfo.status = "1";
            collectionInfo.clientVersion = "";
            collectionInfo.source = "w3mobile";
            collectionInfo.businessCode = "5002";
            // Bookmark name, icon and link, plus the statistics event, are filled only for a real
            // index with a non-null news entry. Otherwise the entry is saved without them.
            if (itemIndex >= 0) {
                PubsubMessageEntity.News news = mPublicNoMsg.newsList.get(itemIndex);
                if (news != null) {
                    collectionInfo.bookmarkName = news.newsTitle;
                    collectionInfo.bookmarkIcon = news.newsPicUrl;
                    collectionInfo.pcurl = news.href;
                    StatService.onEvent(this, "favorate_news_detail", "图文消息详情->收藏", 1, getExtendData(news), true);
                }
            }
            collectionInfo.mobileContent = getMobileContent(collectionInfo, itemIndex);
            CollectionsManager.getInstance().addCollection(collectionInfo, new CollectionDBManager.ResultCallback() {

                @Override
                public void onResult(boolean result) {
                    if (result) {
                        Toast.makeText(NewsDetailsActivity.this, getString(R.string.w3s_collect_success),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewsDetailsActivity.this, getString(R.string.w3s_collect_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Builds the statistics extension for the collect event: MsgId from the pushed message's
     * server data, the account node id, the rich-text message type and the article title.
     */
    private String getExtendData(PubsubMessageEntity.News news) {
        if (news == null) {
            return null;
        }
        String newsTitle = news.newsTitle;
        String msgType = MessageType.NEWS_RICHTEXT.getValue();
        String serverData = mPublicNoMsg.serverData;
        JSONObject newJson = new JSONObject();
        try {
            if (!TextUtils.isEmpty(serverData)) {
                String MsgId;
                JSONObject jsonObject = new JSONObject(serverData);
                MsgId = jsonObject.optString("MsgId");
                newJson.put("MsgId", MsgId);
            }
            if (mPubsubVo != null) {
                newJson.put("nodeId", mPubsubVo.pubsubId);
            }
            newJson.putOpt("MsgType", msgType);
            newJson.put("Title", newsTitle);
        } catch (JSONException e) {
            LogTools.e(TAG, e.getMessage());
        }
        return newJson.toString();
    }

    private void getSummaryDatas() {
        // Keyed by the MD5 doc id, so the counts belong to this exact URL.
        String rquest_url = PubSubUtil.getSummaryUrl(NewsDetailsActivity.this, currentDocId);
        MPHttpManager.cancel(newsTask);
        newsTask = new W3PubsubNewsDeatailsSummaryTask(rquest_url, new HashMap<>());
        MPHttpManager.asyncRequest(newsTask, new Callback() {

            @Override
            public void onResponse(MPHttpResult result) {
                DocSummaryEntity summaryData = (DocSummaryEntity) result.getEntity();
                if (summaryData != null) {
                    int commentCount = summaryData.getCommentCount();
                    // A positive count is shown in brackets after the label, for example 5 gives "
                    // (5)". Zero shows the bare label. Likes follow the same rule, and the like
                    // icon reflects isPraised.
                    if (commentCount > 0) {
                        commentTv.setText(getResources().getString(R.string.pubsub_news_details_common_text) + " ("
                                + commentCount + ")");
                    } else {
                        commentTv.setText(getResources().getString(R.string.pubsub_news_details_common_text));
                    }
                    likeCount = summaryData.getLikeCount();
                    if (likeCount > 0) {
                        praiseTextView.setText(getResources().getString(R.string.pubsub_news_details_praise_text)
                                + " (" + likeCount + ")");
                    } else {
                        praiseTextView.setText(getResources().getString(R.string.pubsub_news_details_praise_text));
                    }
                    isPraised = summaryData.isPraised();
                    if (isPraised) {
                        praiseImageView.setImageResource(R.drawable.pubsub_news_details_praise_icon_sel);
                    } else {
                        praiseImageView.setImageResource(R.drawable.pubsub_news_details_praise_icon_unsel);
                    }
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(
                        NewsDetailsActivity.this));
                errorHandler.dealException(request, error);
            }
        });
    }

    private String getPermissionParams(String nodeId, String msgId) {
        // Passing a null msgId to JSONObject.put removes the key, so the request carries no msgId
        // when the URL has no messageDataId parameter.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceNodeId", nodeId);
            jsonObject.put("language", "cn");
            jsonObject.put("resource", "w3mobile");
            jsonObject.put("msgId", msgId);
            jsonObject.put("userType", PubSubUtil.getUserType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Status "1" asks the praise service to add a like. getCacelPraiseParams sends "0" to remove
     * it.
     */
    private String getPraiseParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", "1");
            jsonObject.put("from", "lepus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String getCacelPraiseParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", "0");
            jsonObject.put("from", "lepus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Hashes the URL's bytes in the platform default charset. A null URL gives null.
     */
    private String getMD5(String url) {
        String urlDocId = null;
        if (url != null) {
            byte[] byteArr = url.getBytes();
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArr);
            urlDocId = MD5.md5sum(bais);
        }
        return urlDocId;
    }

    /**
     * Takes the text after "messageDataId" plus one more character, up to the next "&". Example:
     * "p?messageDataId=42&x=1" gives "42". It returns null when the key is absent or is the last
     * parameter with no "&" after it.
     */
    private String getDocId(String url) {
        if (!TextUtils.isEmpty(url)) {
            int indexStart = url.indexOf("messageDataId");
            if(indexStart != -1){
                int indexEnd = url.indexOf("&", indexStart);
                if(indexEnd != -1){
                     return url.substring(indexStart + 14, indexEnd);
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Pending HTTP work and the timer are stopped before the activity is torn down.
        MPHttpManager.cancel(mPermissionTask);
        MPHttpManager.cancel(mPraiseTask);
        MPHttpManager.cancel(newsTask);
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds a share statistics record from the pushed message or the "PubMsg_Serve" extra. As a
     * side effect it overwrites news_title with the chosen article's Title. An index of -1 is read
     * as article 0.
     */
    private String getStaticsData() {
        String serverData;
        if (mPublicNoMsg != null) {
            serverData = mPublicNoMsg.serverData;
        } else {
            serverData = getIntent().getStringExtra("PubMsg_Serve");
        }
        String msgType = "";
        String MsgId = "";

        if (serverData != null) {
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject(serverData);
                JSONArray jsonArray = jsonObject.getJSONArray("Articles");
                int index = getIntent().getIntExtra("pubsubMoreNewsIndex", -1);
                if (index == -1) {
                    index = 0;
                }
                news_title = jsonArray.getJSONObject(index).getJSONObject("item").getString("Title");
                msgType = jsonObject.getString("MsgType");
                MsgId = jsonObject.optString("MsgId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", "share_news_detail");
            json.put("lable", "图文消息详情->分享");
            JSONObject json2 = new JSONObject();
            json2.put("MsgId", MsgId);
            json2.put("MsgType", msgType);
            json2.put("title", news_title);
            if (mPubsubVo != null) {
                json2.put("nodeId", mPubsubVo.pubsubId);
            }
            json.put("extendData", json2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();

    }

    /**
     * Returns the pushed message's MsgId, or an empty string when there is no pushed message or
     * its server data does not parse.
     */
    private String getXmppId() {
        String xmppId = "";
        if (mPublicNoMsg == null) {
            return xmppId;
        }
        String jsonServerData = mPublicNoMsg.serverData;
        try {
            JSONObject jObject = new JSONObject(jsonServerData);
            xmppId = jObject.optString("MsgId");
        } catch (JSONException e) {
        }
        return xmppId;
    }

    @Override
    public void finish() {
        // Hides the soft keyboard before closing so it does not stay over the previous screen.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // A screen opened from an image link argument has no screen of its own behind it, so the
        // main activity is started by class name before closing.
        if (isFromAd) { // 从广告进入时返回主页面
            Intent intent = new Intent();
            intent.setClassName(Commons.getApplicationContext(), "huawei.w3.MainActivity");
            startActivity(intent);
        }

        super.finish();
    }

    /**
     * Lets callers replace the header text. Calls made before initTitleBar are ignored.
     */
    public void setShowTitle(String title) {
        if (mTitleText != null) {
            mTitleText.setText(title);
        }
    }

    /**
     * Id of the web view inside pubsub_news_details_layout.
     */
    public int getWebViewId() {
        return R.id.pubsub_news_details_wv;
    }

    @Override
    public void setBundleActivity(Activity activity) {
    }

    /**
     * Shows a spinner and asks the media server for a playable URL. A reply with code "1" opens
     * that URL with ACTION_VIEW, using a MIME type guessed from its extension (for example ".mp4"
     * gives "video/mp4"). Other codes, bad JSON or no matching app show a failure toast. An empty
     * reply only dismisses the spinner.
     */
    protected void play(final Context mContext, final String mediaServerUrl) {
        final IW3ProgressDialog dialog = new W3ProgressDialog(mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        dialog.show();
        MediaPlayUrlAsyncTask roomInfoRequest = new MediaPlayUrlAsyncTask(mediaServerUrl, new HashMap<>());
        MPHttpManager.asyncRequest(roomInfoRequest, new Callback() {

            @Override
            public void onResponse(MPHttpResult result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (!TextUtils.isEmpty(result.getResult())) {
                    try {
                        JSONObject jsonObj = new JSONObject(result.getResult());
                        if (jsonObj.getString("code").equals("1")) {
                            String url = jsonObj.getString("url");
                            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                    extension);
                            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(Uri.parse(url), mimeType);
                            mContext.startActivity(mediaIntent);
                        } else {
                            Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();
                        LogTools.e(TAG, e);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();
                        LogTools.e(TAG, e);
                    }
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(mContext));
                errorHandler.dealException(request, error);
                Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result from the account details screen closes this article as well.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case CODE_REQUEST_CHATDETAIL:
                finish();
                break;
            default:
                break;

        }
    }

    /**
     * JSON key names for the server message layout, shared by buildNewsJson and
     * doCollectionFromBundle so the writer and the reader agree.
     */
    private class Util {
        public static final String JSON_MSG_TYPE = "MsgType";
        public static final String JSON_CREATE_TIME = "CreateTime";
        public static final String JSON_ARTICLE_COUNT = "ArticleCount";
        public static final String JSON_LAYOUT_TYPE = "LayoutType";
        public static final String JSON_TEMPLATE_TYPE = "TemplateType";
        public static final String JSON_ARTICLES = "Articles";
        public static final String JSON_ITEM_ID = "itemId";
        public static final String JSON_ITEM = "item";
        public static final String JSON_IS_COMMENT = "isComment";
        public static final String JSON_PUT_DESCRIPTION = "Description";
        public static final String JSON_PUT_TITLE = "Title";
        public static final String JSON_PIC_LINK = "PicLink";
        public static final String JSON_PICURL = "picUrl";
        public static final String JSON_PUT_PICURL = "PicUrl";
        public static final String JSON_SERVICENAME = "serviceName";

        public static final String JSON_TOTALCOUNT = "totalCount";
        public static final String JSON_DATA = "data";
        public static final String JSON_ITEMS = "items";
        public static final String JSON_TITLE = "title";
        public static final String JSON_DESCRIPTION = "description";
        public static final String JSON_LINK = "cntLink";
        public static final String JSON_CHANNEL_ID = "channelId";
        public static final String JSON_CHANNEL_NAME = "channelName";
    }

    /**
     * Produces {MsgType:"news", ArticleCount:1, LayoutType:"1", TemplateType:"3", CreateTime:now
     * in ms, Articles:[{itemId, item:{isComment, Description, Title, PicLink, PicUrl}}]}. Any
     * exception makes it return null instead of a partial object.
     */
    private JSONObject buildNewsJson(String title,String cntLink,String itemId,int isComment,String picUrl,String description) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put(Util.JSON_MSG_TYPE, "news");
            object.put(Util.JSON_ARTICLE_COUNT, 1);
            object.put( Util.JSON_LAYOUT_TYPE,"1");
            object.put( Util.JSON_TEMPLATE_TYPE, "3");
            object.put( Util.JSON_CREATE_TIME, "" + System.currentTimeMillis());

            JSONArray Articles = new JSONArray();
            JSONObject item = new JSONObject();
            item.put( Util.JSON_ITEM_ID, itemId);

            JSONObject jObject = new JSONObject();
            jObject.put( Util.JSON_IS_COMMENT, isComment);
            jObject.put( Util.JSON_PUT_DESCRIPTION, description);
            jObject.put( Util.JSON_PUT_TITLE, title);
            jObject.put( Util.JSON_PIC_LINK, cntLink);
            jObject.put(Util.JSON_PUT_PICURL,picUrl);
            item.put( Util.JSON_ITEM, jObject);

            Articles.put(item);
            object.put( Util.JSON_ARTICLES, Articles);
        } catch (Exception e) {
            object = null;
        }

        return object;
    }
    /**
     * Loads the account off the main thread by node id. On success it stores the account and
     * requests permissions. A null result leaves the right button hidden.
     */
    private class GetPubsubDetailAsyncTask extends AsyncTask<String, Void, PubsubEntity> {
        @Override
        protected PubsubEntity doInBackground(String... params) {
            return PubSubUtil.initPubsubEntity(params[0]);
        }

        @Override
        protected void onPostExecute(PubsubEntity pubsubEntity) {
            if (pubsubEntity != null) {
                mPubsubVo = pubsubEntity;
                getShowPermission();
            }
        }
    }

    /**
     * Builds, but does not start, an explicit intent for the scanner activity in another package,
     * carrying the isHandleResult flag.
     */
    public Intent startScan(int isHandleResult){
        Intent intent = new Intent();
        intent.setClassName("huawei.w3.discover", "huawei.w3.discover.qrcode.ui.CaptureActivity");
        intent.putExtra("isHandleResult",isHandleResult);
        return intent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        boolean result = true;
        if (WhiteListDBHelper.getInstance().isVaild(url)) {
            MDMUtils.openUrl(HostAppUtils.getProxyActivityContainerContext(this),url,true);
        } else {
            result = super.shouldOverrideUrlLoading(url);
        }
        return result;
    }
}
