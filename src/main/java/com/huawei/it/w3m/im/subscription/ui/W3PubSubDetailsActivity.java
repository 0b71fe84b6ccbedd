/*
 * Shows the details of one service number and lets the user follow it or open its chat. The number
 * comes from the stored row or from the entity passed in the intent, and details are fetched from
 * the server when the name is missing. mPubsub is the shared state: initData sets it, then the
 * detail answer and the follow and unfollow results update it, and showPubsub redraws the screen
 * from it after each change. Requests are kept in fields, so a repeated request cancels the
 * earlier one and onDestroy cancels both. Unfollowing goes through the title-bar popup, which
 * reports back into onSubscription with its own code.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.PubsubPopupWindow;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.subscription.common.PubSubConstants;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PublicNumSubscriptionEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.it.w3m.im.subscription.task.W3PubSubscriptionTask;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * 服务号详情: icon, name and description of a service number, its QR code and history, the search
 * of its chat (when followed), and follow / send message. For a followed number the title-bar menu (PubsubPopupWindow) offers
 * clearing its messages, a shortcut, sharing, and unfollowing.
 * Extras: PUBSUB_NODE_ID and/or PUBSUB_OBJECT_VALUE (a PubsubEntity), and fromNewsDetails: then
 * "send message" just returns, because the chat lies under the news screen.
 */
public class W3PubSubDetailsActivity extends MPFragmentActivity {

    /**
     * Stays null until the stored row, the intent extra or the fetched details supply it, and
     * several click handlers return early while it is null.
     */
    private PubsubEntity mPubsub;

    /**
     * Used both for the database lookup and for the detail request; it comes from the
     * PUBSUB_NODE_ID extra, or else from the pubsubId of the passed entity.
     */
    private String mNodeId;

    /**
     * When true, openChat returns RESULT_OK to the caller instead of starting a chat screen.
     */
    private boolean fromNewsDetails;

    private ImageView iconView;

    private TextView nameView;

    private TextView descriptionView;

    private Button actionButton;

    private MPImageButton moreButton;

    private View findMsgView;

    /**
     * Created on the first open and then reused, so the popup keeps the name, icon and id that
     * mPubsub had at that moment.
     */
    private PubsubPopupWindow popupWindow;

    /**
     * Kept so that a new follow request cancels the pending one and onDestroy can cancel it.
     */
    private W3PubSubscriptionTask subscriptionTask;

    /**
     * Kept so that a new detail request cancels the pending one and onDestroy can cancel it.
     */
    private GetPubSubDetailRequest detailRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w3s_pubsub_details_activity);
        // The order matters: initData calls showPubsub, which uses moreButton from initTitleBar
        // and actionButton and findMsgView from initViews, so both must run first.
        initTitleBar();
        initViews();
        initData();
    }

    private void initTitleBar() {
        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton leftButton = (MPImageButton) titleBar.findViewById(R.id.w3_left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        moreButton = (MPImageButton) titleBar.findViewById(R.id.w3_right_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPopupWindow ignores the click while no number is loaded.
                showPopupWindow();
            }
        });
        ((TextView) titleBar.findViewById(R.id.w3_title)).setText(R.string.pubsub_details_title);
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.pubsub_details_icon);
        nameView = (TextView) findViewById(R.id.pubsub_details_name);
        descriptionView = (TextView) findViewById(R.id.pubsub_details_description);
        actionButton = (Button) findViewById(R.id.pubsub_details_action);
        // One button serves two roles that depend on the follow state, and showPubsub sets the
        // matching label.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored before anything is loaded; showPubsub also disables the
                // button in that case.
                if (mPubsub == null) {
                    return;
                }
                if (mPubsub.isSubscribed) {
                    openChat();
                } else {
                    subscribe();
                }
            }
        });
        findViewById(R.id.pubsub_details_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPubsub != null) {
                    Intent intent = new Intent(W3PubSubDetailsActivity.this, W3PubQRCodesActivity.class);
                    intent.putExtra(PubSubConstants.PUB_DETAILS_GOTO_QRCODE_INTENT_KEY, mPubsub);
                    startActivity(intent);
                }
            }
        });
        findMsgView = findViewById(R.id.pubsub_details_find_msg);
        // This view is reachable only while showPubsub keeps it visible, that is, for a loaded
        // number that is followed.
        findMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(W3PubSubDetailsActivity.this, SearchPubMsgsActivity.class);
                // The search screen receives the pubsubId as its chatId.
                intent.putExtra("chatId", mPubsub.pubsubId);
                startActivity(intent);
            }
        });
        findViewById(R.id.pubsub_details_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPubsub != null) {
                    Intent intent = new Intent(W3PubSubDetailsActivity.this, W3PubSubHistoryActivity.class);
                    intent.putExtra(PubSubConstants.PUBSUB_OBJECT_VALUE, mPubsub);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The stored row is preferred, since it knows whether the number is followed; otherwise the
     * entity handed over is shown; details missing either way are fetched.
     */
    private void initData() {
        Intent intent = getIntent();
        PubsubEntity passed = (PubsubEntity) intent.getSerializableExtra(PubSubConstants.PUBSUB_OBJECT_VALUE);
        mNodeId = intent.getStringExtra(PubSubConstants.PUBSUB_NODE_ID);
        // Falls back to the id of the passed entity only when no explicit node id was given.
        if (TextUtils.isEmpty(mNodeId) && passed != null) {
            mNodeId = passed.pubsubId;
        }
        fromNewsDetails = intent.getBooleanExtra("fromNewsDetails", false);
        // The database is not queried when there is no id to look up.
        PubsubEntity local = TextUtils.isEmpty(mNodeId) ? null : PubsubDBHelper.getInstance().findById(mNodeId);
        // When a stored row exists, it replaces the passed entity completely, even if the passed
        // entity carries more fields.
        mPubsub = local != null ? local : passed;
        showPubsub();
        // Details are fetched when there is nothing to show or the name is empty, but only if an
        // id is known. For example, with only PUBSUB_NODE_ID given and no stored row, the empty
        // state is shown first and the request follows.
        if ((mPubsub == null || TextUtils.isEmpty(mPubsub.getPubsubName())) && !TextUtils.isEmpty(mNodeId)) {
            requestDetails();
        }
    }

    private void requestDetails() {
        // Cancels any earlier detail request, so only the latest answer updates the screen.
        MPHttpManager.cancel(detailRequest);
        detailRequest = new GetPubSubDetailRequest(GetPubSubDetailRequest.getSingleRequestParams(mNodeId));
        MPHttpManager.asyncRequest(detailRequest, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                // An empty answer leaves the screen as it is.
                if (result == null || result.getEntity() == null) {
                    return;
                }
                // The answer is a list, and only its first element is used.
                List<PubsubEntity> entityList = Utils.convertObjectListByClass((List<?>) result.getEntity(),
                        PubsubEntity.class);
                if (entityList == null || entityList.isEmpty() || entityList.get(0) == null) {
                    return;
                }
                PubsubEntity entity = entityList.get(0);
                // The follow state is not taken from the answer. It comes from the stored row,
                // else from the entity shown so far, else false; for example, with no row and
                // nothing shown yet, the number appears as not followed.
                PubsubEntity local = PubsubDBHelper.getInstance().findById(mNodeId);
                entity.isSubscribed = local != null ? local.isSubscribed : mPubsub != null && mPubsub.isSubscribed;
                mPubsub = entity;
                showPubsub();
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Errors are shown through the default policy, and the current content stays on
                // screen.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(W3PubSubDetailsActivity.this));
                errorHandler.dealException(request, error);
            }
        });
    }

    private void showPubsub() {
        boolean loaded = mPubsub != null;
        actionButton.setEnabled(loaded);
        // The menu and the search are shown only for a followed number; they are recomputed on
        // every call, so following a number makes both appear.
        moreButton.setVisibility(loaded && mPubsub.isSubscribed ? View.VISIBLE : View.GONE);
        findMsgView.setVisibility(loaded && mPubsub.isSubscribed ? View.VISIBLE : View.GONE);
        // With nothing loaded, the method returns before the text views are touched, so they keep
        // their layout values.
        if (!loaded) {
            return;
        }
        nameView.setText(mPubsub.getPubsubName());
        descriptionView.setText(mPubsub.getDescription());
        // The label matches the branch that the action button's click handler takes.
        actionButton.setText(mPubsub.isSubscribed ? R.string.pubsub_details_send_message : R.string.w3s_attention);
        Drawable defaultIcon = W3mApp.getInstance().getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);
        String iconUrl = mPubsub.iconUrl;
        if (TextUtils.isEmpty(iconUrl)) {
            iconView.setImageDrawable(defaultIcon);
            return;
        }
        // The icon address may arrive URL-encoded and is decoded as UTF-8 before loading; for
        // example, "%2F" becomes "/".
        try {
            iconUrl = URLDecoder.decode(iconUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // the undecoded address is used
        }
        // The icon is loaded with a circle crop, and the default icon serves both as the
        // placeholder and as the image on error.
        Glide.with(this).load(iconUrl).bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool()))
                .placeholder(defaultIcon).error(defaultIcon).into(iconView);
    }

    private void openChat() {
        // When opened from the news details, the chat is already below this screen, so the screen
        // only reports RESULT_OK and closes.
        if (fromNewsDetails) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // The chat id is looked up in the conversation table for the pubsub chat type.
        String chatId = ConversationDbHelper.getInstance().getChatId(mPubsub.pubsubId, ChatEntity.ChatType.PUBSUB);
        Intent intent = new Intent(this, PublicNoChatListActivity.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra(PubSubConstants.CENSUS_PUB_CHAT_PARAM_TAG, PubSubConstants.CENSUS_EVENT_ID_PUB_DETAIL);
        // CLEAR_TOP together with SINGLE_TOP brings an existing chat screen forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void subscribe() {
        // Cancels any pending follow request; the progress dialog is dismissed in both callbacks.
        MPHttpManager.cancel(subscriptionTask);
        final IW3ProgressDialog dialog = IMDialogFactory.getInstance().createProgressDialog(this, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        dialog.show();
        // The task carries the follow code, which onSubscription uses to tell a follow result from
        // an unfollow result.
        subscriptionTask = new W3PubSubscriptionTask(mPubsub, PubSubConstants.PUB_SUB_HANDLER_WHAT,
                PubSubUtil.getPubSubUrl(this), getSubscriptionParams());
        MPHttpManager.asyncRequest(subscriptionTask, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                dialog.dismiss();
                onSubscription(PubSubConstants.PUB_SUB_HANDLER_WHAT, (PublicNumSubscriptionEntity) result.getEntity());
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                dialog.dismiss();
                // On failure the user sees the generic failure toast, and the error handler then
                // shows its own message as well.
                Toast.makeText(W3PubSubDetailsActivity.this, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(W3PubSubDetailsActivity.this));
                errorHandler.dealException(request, error);
            }
        });
    }

    /**
     * Body of a follow request, e.g.
     * {"w3User":user,"serviceNodeId":id,"language":...,"netType":...,"resource":"w3mobile"}.
     */
    private String getSubscriptionParams() {
        // On a JSONException the fields put so far are still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("w3User", Commons.getUserName());
            jsonObject.put("serviceNodeId", mPubsub.pubsubId);
            jsonObject.put("language", PubSubUtil.getLocalLanguage(this));
            jsonObject.put("netType", PubSubUtil.getUserType());
            jsonObject.put("resource", "w3mobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Result of following (from here) or unfollowing (from the menu). The task has already updated
     * the local tables; the screen follows, and after unfollowing it closes, together with an open
     * chat of this number.
     */
    private void onSubscription(int what, PublicNumSubscriptionEntity data) {
        // A null result counts as a failure.
        boolean success = data != null && data.isSuccess();
        if (what == PubSubConstants.PUB_SUB_HANDLER_WHAT) {
            if (success) {
                // The local flag is set and the screen is redrawn, so the label becomes "send
                // message" and the menu and search appear.
                mPubsub.isSubscribed = true;
                Toast.makeText(this, R.string.w3s_attention_succ, Toast.LENGTH_SHORT).show();
                showPubsub();
            } else if (data != null && "HX016".equals(data.getErrorCode())) {
                Toast.makeText(this, R.string.pub_sub_no_permission, Toast.LENGTH_SHORT).show();
            } else if (data != null && !TextUtils.isEmpty(data.getErrorDesc())) {
                Toast.makeText(this, data.getErrorDesc(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
            }
        } else if (what == PubSubConstants.PUB_CANCEL_SUB_HANDLER_WHAT) {
            if (success) {
                mPubsub.isSubscribed = false;
                // The broadcast carries the node id, so receivers can tell which number was
                // unfollowed.
                Intent intent = new Intent(PubSubConstants.UNSUBSCRIBED_MESSAGE_ACTION);
                intent.putExtra(PubSubConstants.PUBSUB_NODE_ID, mPubsub.pubsubId);
                W3mApp.getInstance().sendBroadcast(intent);
                Toast.makeText(this, R.string.request_server_unsub_sucess, Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the calling screen that the number was unfollowed before this
                // screen closes.
                setResult(RESULT_OK);
                finish();
            } else if (data != null && !TextUtils.isEmpty(data.getErrorDesc())) {
                Toast.makeText(this, data.getErrorDesc(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.request_server_unsub_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPopupWindow() {
        if (mPubsub == null) {
            return;
        }
        // The popup's delete and subscription listeners are attached once, when it is created.
        if (popupWindow == null) {
            popupWindow = new PubsubPopupWindow(this, getWindow().getDecorView(), mPubsub.getPubsubName(),
                    mPubsub.iconUrl, mPubsub.pubsubId);
            popupWindow.setOnDeleteListenner(new PubsubPopupWindow.DeleteListener() {
                @Override
                public void onDelete(View view) {
                    clearMessages();
                }
            });
            popupWindow.setOnSubscriptionListener(new PubsubPopupWindow.SubscriptionListener() {
                @Override
                public void onSubscription(int what, PublicNumSubscriptionEntity data) {
                    // Unfollow results from the popup go through the same handler, with the
                    // unfollow code as what.
                    W3PubSubDetailsActivity.this.onSubscription(what, data);
                }
            });
        }
        popupWindow.showPopupWindow();
    }

    /**
     * Deletes the number's messages (soft, as the chat list and the chat details do for all but single chats)
     * and its conversation; an open chat of it reloads.
     */
    private void clearMessages() {
        MsgHandler.getInstance().updateDeleteAllMsg(mPubsub.pubsubId);
        // This broadcast carries no node id.
        W3mApp.getInstance().sendBroadcast(new Intent(PubSubConstants.CLEAR_PUBSUB_MESSAGE_ACTION));
        Toast.makeText(this, R.string.chat_already_clean, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled and a popup that is showing is dismissed before the
        // screen goes away.
        MPHttpManager.cancel(subscriptionTask);
        MPHttpManager.cancel(detailRequest);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }
}
