/*
 * Builds and fills one chat-list row per message and wires the taps and long presses that act on
 * it. The adapter calls getMsgItemByContentType, which chooses a sent or received layout from the
 * sender, reuses or inflates the row with its holder, and then dispatches on the message type to a
 * binder. Almost every binder finishes in setHolderCommonValue, which sets the avatar, sender
 * name, send-state icons, long-press menu, date divider and source line. Document messages are
 * tied to a download manager: two static maps, shared by every factory, track the task for each
 * document and which messages should mirror it, and observers repaint rows as tasks progress. Some
 * binders store parsed titles in fields that setHolderCommonValue reads straight afterwards, so
 * those two calls must stay in that order.
 */
package com.huawei.it.w3m.im.chat.entity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.edm.EDMUrl;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.adapter.viewholder.BaseViewHolder;
import com.huawei.it.w3m.im.chat.adapter.viewholder.FromViewHolder;
import com.huawei.it.w3m.im.chat.adapter.viewholder.ToViewHolder;
import com.huawei.it.w3m.im.chat.entity.ChatEntity.ChatType;
import com.huawei.it.w3m.im.chat.fragment.MsgOpDialogFragment;
import com.huawei.it.w3m.im.chat.ui.PreviewActivity;
import com.huawei.it.w3m.im.chat.util.W3URLSpan;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.RLContant;
import com.huawei.it.w3m.im.commom.util.State.ReadState;
import com.huawei.it.w3m.im.commom.util.State.SendState;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.voice.Common;
import com.huawei.it.w3m.im.commom.voice.VoicePlay;
import com.huawei.it.w3m.im.commom.widget.dialog.W3Dialog;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.observe.MsgObservable.HandlerMsgType;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.ui.HotlineDetailsActivity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;
import com.huawei.it.w3m.im.subscription.common.PubSubConstants;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.it.w3m.im.subscription.task.PubSubRequestUtil;
import com.huawei.it.w3m.im.subscription.ui.ImageURLViewActivity;
import com.huawei.it.w3m.im.subscription.ui.NewsDetailsActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.appmanager.AppManager2;
import com.huawei.w3.appmanager.utils.BundleManager;
import com.huawei.w3.appmanager.utils.StoreUtility;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.download.DownloadParams;
import com.huawei.w3.mobile.core.download.Downloader;
import com.huawei.w3.mobile.core.download.MPDownloadDBHelper;
import com.huawei.w3.mobile.core.download.MPDownloadManager;
import com.huawei.w3.mobile.core.download.observe.MPDownloadObserver;
import com.huawei.w3.mobile.core.edm.download.MPEDMDownloadParams;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.StringUtils;

import huawei.w3.localapp.collections.CollectionType;
import huawei.w3.localapp.collections.CollectionUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handle difference kind of view message
 */
public class MsgItemFactory {

    public final String TAG = MsgItemFactory.class.getSimpleName();

    /**
     * JSON keys shared by the instant-share, business-free news and rich-news payloads; values
     * read through PIC_URL are URL-decoded as UTF-8 before Glide loads them.
     */
    public static final String PIC_URL = "PicUrl";

    public static final String TITLE = "Title";

    /**
     * Computed once when the class loads, so the application instance must already exist by then.
     * These three sizes are pixels converted from dp and feed getVoiceWidth: a base width, a
     * per-second step and a cap.
     */
    private static final int DP96 = Utils.dip2px(W3mApp.getInstance(), 96f);

    private static final int VOICE_MIN_WIDTH = DP96; // 最小宽度

    private static final int VOICE_SECOND_WIDTH = Utils.dip2px(W3mApp.getInstance(), 10f); // 每一秒增加的宽度

    private static final int VOICE_MAX_WIDTH = Utils.dip2px(W3mApp.getInstance(), 200f); // 最大宽度

    /**
     * Keys into the news payload: the Articles array, the item object inside its first element,
     * and that item's link and comment flag.
     */
    private final String ARTICLES = "Articles";

    private final String ITEM = "item";

    private final String PIC_LINK = "PicLink";

    private final String IS_COMMENT = "isComment";

    private final String NODE_NAME = "nodeName";

    /**
     * Type strings not covered by MessageType. NOTICE is compared ignoring case and the others
     * exactly, and NOTICE is only accepted on the received side of getMsgItemByContentType.
     */
    public static final String MESSAGETYPE_NOTICE = "NOTICE";

    public static final String MESSAGETYPE_PUB_NEWS = "pub/news";
    public static final String MESSAGETYPE_RICH_NEWS = "rich/news";

    public static final String MESSAGETYPE_INSTANT_SHARE = "instantshare";

    public static final String MESSAGETYPE_BUSINESS = "business";

    private Context mContext;

    /**
     * Assigned by setPhotoValue and setBusinessValue just before they call setHolderCommonValue,
     * which reads them back. Nothing clears them between rows, so they always hold the values
     * parsed for the most recent such message.
     */
    private String mPhotoTitle;

    private String mBusinessTitle;

    private String mBusinessSubTitle;

    private LayoutInflater mInflater;

    /**
     * One resend dialog reused for every failed message; created on first use and rebound to the
     * tapped message each time it opens.
     */
    private W3Dialog mResendDialog;

    /**
     * Both drawables are fetched once in the constructor and reused as Glide placeholder and error
     * images: the default head for avatars and person cards, the no-picture image for
     * public-account images.
     */
    private Drawable mOptionsPubNewDefaultImageResId;

    private Drawable mOptionsImageResId;

    /**
     * Adapter that owns this factory; used to read the previous message for the date divider, to
     * write back document read state and to refresh the list when downloads change.
     */
    private MsgAdapter adpter;

    /**
     * Download manager whose local lookup is overridden in the constructor so tasks are found by
     * document id.
     */
    private MPDownloadManager downloadManager = null;

    /**
     * Static, so one map serves every factory and chat screen: document id to the task id started
     * for it. Entries are added when a download starts and removed on success or failure, so a
     * missing entry means the next tap starts a fresh task.
     */
    private static Map<String, Integer> taskMap = new HashMap<String, Integer>();

    /**
     * Set.add returning false is what stops loadFile from registering a second observer on a task
     * this factory already watches.
     */
    private final Set<Integer> observedTasks = new HashSet<Integer>();

    /**
     * Static map from message id to true once the user has tapped that document in any factory.
     * Only present-and-true entries make a row mirror download progress, and the success and
     * failure callbacks remove the entry again.
     */
    private static Map<String, Boolean> loadStateMap = new HashMap<String, Boolean>();

    /**
     * Owned by the caller; each render records packetId to its current list position, overwriting
     * any earlier position for the same packet.
     */
    private Map<String, Integer> msgMap = null;

    /**
     * Long-press menu shared by all rows of this screen; showLongClickDialog opens it only when it
     * is not already showing.
     */
    private MsgOpDialogFragment dialogFragment;

    /**
     * Rewritten for each news message during binding and immediately copied into a local, so click
     * handlers never read this field itself.
     */
    private boolean mIsHxTask = false;

    /**
     * Creates the long-press dialog, inflater and download manager for one chat screen. The
     * anonymous manager answers getLocalDownloader by document id, so every DownloadParams it
     * receives must be an MPEDMDownloadParams or the cast throws ClassCastException; both places
     * in this class that start downloads build that type.
     */
    public MsgItemFactory(MsgAdapter adapter, Context context, Map<String, Integer> msgMap) {
        super();
        this.mContext = context;
        this.adpter = adapter;
        this.msgMap = msgMap;
        dialogFragment = new MsgOpDialogFragment(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        downloadManager = new MPDownloadManager(context) {

            @Override
            public Downloader getLocalDownloader(DownloadParams downloadParams) {
                return getDownloadByDocId(((MPEDMDownloadParams) downloadParams).getDocId());
            }

        };
        mOptionsImageResId = W3mApp.getInstance().getResources().getDrawable(R.drawable.mjet_pictures_no);
        mOptionsPubNewDefaultImageResId = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
    }

    /**
     * Entry point from the adapter. Records the position, then routes on who sent the message and
     * on its type: listed sent types get the right-hand layout, listed received types the
     * left-hand one. Any other combination, such as a NOTICE sent by the current user, returns a
     * new bare View with no holder tag, so it shows nothing and takes no binding.
     */
    public View getMsgItemByContentType(View convertview, MsgEntity msg, int position) {
        msgMap.put(msg.packetId, position);

        boolean isMeSend = Utils.isMeSend(msg.msgSender);
        String onetoone = msg.msgType;
        if (isMeSend) {
            if (MESSAGETYPE_INSTANT_SHARE.equals(onetoone) // 发送区块消息
                    || MessageType.TEXT_PLAIN.getValue().equals(onetoone) // 发送文本消息-可点击链接
                    || MessageType.AUDIO_OGG.getValue().equals(onetoone) // 发送语音消息
                    || MessageType.FILE_IMAGE.getValue().equals(onetoone) // 发送图片消息
                    || MESSAGETYPE_PUB_NEWS.equals(onetoone) // 发送公众号图文消息
                    || MESSAGETYPE_RICH_NEWS.equals(onetoone) // 发送区块图文消息
                    || MessageType.VCARD_PUBSUBNODE.getValue().equals(onetoone) // 公众号名片消息
                    || MessageType.VCARD_HOTLINE.getValue().equals(onetoone) // 热线名片消息
                    || MessageType.VCARD_USER.getValue().equals(onetoone) // Vcard
                    || MessageType.NEWS_DOCUMENT.getValue().equals(onetoone) // 公众号文档消息
                    || MessageType.NEWS_VIDEO.getValue().equals(onetoone) // 公众号视频消息
                    || MessageType.NEWS_AUDIO.getValue().equals(onetoone) // 公众号音频消息
                    || MessageType.NEWS_IMAGE.getValue().equals(onetoone) // 公众号图片消息
                    || MessageType.TODO.getValue().equals(onetoone) // 催办消息
                    || MessageType.BUSINESS_COMMON.getValue().equals(onetoone)) { // 商务的业务消息
                return getMsgToItem(convertview, msg, position);
            }
        } else {
            if (MESSAGETYPE_INSTANT_SHARE.equals(onetoone) // 接受区块消息消息
                    || MessageType.TEXT_PLAIN.getValue().equals(onetoone) // 接受文本消息-可点击链接'
                    || MessageType.AUDIO_OGG.getValue().equals(onetoone) // 接受语音消息
                    || MessageType.FILE_IMAGE.getValue().equals(onetoone) // 接受图片消息
                    || MESSAGETYPE_PUB_NEWS.equals(onetoone) // 接受公众号图文消息
                    || MESSAGETYPE_RICH_NEWS.equals(onetoone) // 接受区块图文消息
                    || MessageType.VCARD_PUBSUBNODE.getValue().equals(onetoone) // 公众号名片消息
                    || MessageType.VCARD_HOTLINE.getValue().equals(onetoone) // 热线名片消息
                    || MessageType.VCARD_USER.getValue().equals(onetoone) // Vcard
                    || MessageType.NEWS_DOCUMENT.getValue().equals(onetoone) // 公众号文档消息
                    || MessageType.NEWS_VIDEO.getValue().equals(onetoone) // 公众号视频消息
                    || MessageType.NEWS_AUDIO.getValue().equals(onetoone) // 公众号音频消息
                    || MessageType.NEWS_IMAGE.getValue().equals(onetoone) // 公众号图片消息
                    || MessageType.TODO.getValue().equals(onetoone) // 催办消息

                    || MESSAGETYPE_NOTICE.equalsIgnoreCase(onetoone) // 通知消息
                    || MessageType.BUSINESS_COMMON.getValue().equals(onetoone)) { // 商务的业务消息
                return getMsgFromItem(convertview, msg, position);
            }
        }
        return new View(mContext);
    }

    /**
     * Inflates the sent layout on first use and keeps its ToViewHolder as the view's tag. On reuse
     * the tag is cast back, so a recycled convertview passed here must have come from this same
     * method; a bare fallback View or a received row would fail the cast.
     */
    private View getMsgToItem(View convertview, MsgEntity msg, int position) {
        ToViewHolder holder;
        if (convertview == null) {
            convertview = mInflater.inflate(R.layout.chat_msg_to_item, null);
            holder = new ToViewHolder(convertview, msg);
            convertview.setTag(holder);
        } else {
            holder = (ToViewHolder) convertview.getTag();
        }
        setItemValueTo(holder, msg, position);
        return convertview;
    }

    /**
     * Received counterpart of getMsgToItem, using the left-hand layout and FromViewHolder under
     * the same reuse rule for the convertview's tag.
     */
    private View getMsgFromItem(View convertview, MsgEntity msg, int position) {
        FromViewHolder holder;
        if (convertview == null) {
            convertview = mInflater.inflate(R.layout.chat_msg_from_item, null);
            holder = new FromViewHolder(convertview, msg);
            convertview.setTag(holder);
        } else {
            holder = (FromViewHolder) convertview.getTag();
        }
        setItemValueFrom(holder, msg, position);
        return convertview;
    }

    @SuppressWarnings("unused")
    private View getViewFromBundle(View convertview, MsgEntity msg, int position) {
        String handNewsJsonStr = msg.msgContent;
        try {

            JSONObject para = new JSONObject(handNewsJsonStr);

            StringBuilder url = new StringBuilder("view://com.huawei.businessview/showView?w3_bundle_args="
                    + Base64.encodeToString(para.toString().getBytes(), Base64.NO_WRAP));

            URI uri = new URI(url.toString());
            return (View) BundleManager.openResource(mContext, uri);

        } catch (URISyntaxException e) {
            LogTools.e(e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertview;
    }

    /**
     * Second dispatch on type for received rows. It maps types to the same binders as
     * setItemValueTo except for images and voice, whose received binders hide send-state views and
     * add the unread marker and left-hand styling.
     */
    private void setItemValueFrom(BaseViewHolder pubsubHolder, MsgEntity msg, int position) {
        String onetoone = msg.msgType;
        if (MessageType.BUSINESS_COMMON.getValue().equals(onetoone)) {
            setBusinessValue(position, msg, pubsubHolder);
        } else if (MESSAGETYPE_INSTANT_SHARE.equals(onetoone)) {
            // 接收区块消息
            setPhotoValue(position, msg, pubsubHolder);
        } else if (MessageType.TEXT_PLAIN.getValue().equals(onetoone)) {
            setTextValue(pubsubHolder, msg, position);
        } else if (MessageType.FILE_IMAGE.getValue().equals(onetoone)) {
            setImageFromValue(pubsubHolder, msg, position);
        } else if (MESSAGETYPE_RICH_NEWS.equals(onetoone) || MESSAGETYPE_PUB_NEWS.equals(onetoone)) {
            setPubsubNewsValue(position, msg, pubsubHolder);
        } else if (MessageType.VCARD_PUBSUBNODE.getValue().equals(onetoone) || MessageType.VCARD_HOTLINE.getValue().equals(onetoone)) {
            setPubsubCardValue(position, msg, pubsubHolder);
        } else if (MessageType.VCARD_USER.getValue().equals(onetoone)) {
            setPersonCardValue(position, msg, pubsubHolder);
        } else if (MessageType.NEWS_DOCUMENT.getValue().equals(onetoone)) {
            setDocumentValue(position, msg, pubsubHolder);
        } else if (MessageType.AUDIO_OGG.getValue().equals(onetoone)) {
            setAudioFromValue(pubsubHolder, msg, position);
        } else if (MessageType.NEWS_AUDIO.getValue().equals(onetoone)) {

            setAudioHolder(position, msg, pubsubHolder);
        } else if (MessageType.NEWS_VIDEO.getValue().equals(onetoone)) {

            setVideoHolder(position, msg, pubsubHolder);
        } else if (MessageType.NEWS_IMAGE.getValue().equals(onetoone)) {

            setPubSubImageViewHolder(position, msg, pubsubHolder);
        } else if (MessageType.TODO.getValue().equals(onetoone)) {
            setTodoUrgeViewHolder(position, msg, pubsubHolder);
        } else if (MESSAGETYPE_NOTICE.equalsIgnoreCase(onetoone)) {
            // Notices have no binder of their own; the raw content goes to setHolderCommonValue,
            // which parses it as a room event.
            setHolderCommonValue(pubsubHolder, msg, msg.msgContent, position, null);
        }
    }

    /**
     * Sent-side dispatch. Its NOTICE branch is not reached through getMsgItemByContentType, whose
     * sent list does not include NOTICE.
     */
    private void setItemValueTo(BaseViewHolder pubsubHolder, MsgEntity msg, int position) {
        String onetoone = msg.msgType;
        if (MessageType.BUSINESS_COMMON.getValue().equals(onetoone)) {
            setBusinessValue(position, msg, pubsubHolder);
        } else if (MESSAGETYPE_INSTANT_SHARE.equals(onetoone)) {
            // 发送区块消息
            setPhotoValue(position, msg, pubsubHolder);
        } else if (MessageType.TEXT_PLAIN.getValue().equals(onetoone)) {
            setTextValue(pubsubHolder, msg, position);
        } else if (MessageType.FILE_IMAGE.getValue().equals(onetoone)) {

            setImageToValue(pubsubHolder, msg, position);
        } else if (MESSAGETYPE_RICH_NEWS.equals(onetoone) || MESSAGETYPE_PUB_NEWS.equals(onetoone)) {
            setPubsubNewsValue(position, msg, pubsubHolder);
        } else if (MessageType.AUDIO_OGG.getValue().equals(onetoone)) {
            setAudioToValue(pubsubHolder, msg, position);
        } else if (MessageType.VCARD_PUBSUBNODE.getValue().equals(onetoone) || MessageType.VCARD_HOTLINE.getValue().equals(onetoone)) {
            setPubsubCardValue(position, msg, pubsubHolder);
        } else if (MessageType.VCARD_USER.getValue().equals(onetoone)) {
            setPersonCardValue(position, msg, pubsubHolder);
        } else if (MessageType.NEWS_DOCUMENT.getValue().equals(onetoone)) {

            setDocumentValue(position, msg, pubsubHolder);
        } else if (MessageType.NEWS_AUDIO.getValue().equals(onetoone)) {

            setAudioHolder(position, msg, pubsubHolder);
        } else if (MessageType.NEWS_VIDEO.getValue().equals(onetoone)) {

            setVideoHolder(position, msg, pubsubHolder);
        } else if (MessageType.NEWS_IMAGE.getValue().equals(onetoone)) {

            setPubSubImageViewHolder(position, msg, pubsubHolder);
        } else if (MessageType.TODO.getValue().equals(onetoone)) {
            setTodoUrgeViewHolder(position, msg, pubsubHolder);
        } else if (MESSAGETYPE_NOTICE.equalsIgnoreCase(onetoone)) {
            setHolderCommonValue(pubsubHolder, msg, msg.msgContent, position, null);
        }
    }

    /**
     * Binds an instant-share card from JSON content: Title goes into mPhotoTitle before the common
     * binding reads it, Description becomes the body text, and PicUrl is decoded then loaded with
     * a fixed placeholder. Any exception, whether malformed JSON or bad percent-encoding, is
     * logged and stops binding partway, leaving the rest of the recycled holder as it was.
     */
    private void setPhotoValue(int position, MsgEntity msg, BaseViewHolder pubsubHolder) {
        String handNewsJsonStr = msg.msgContent;
        try {
            final JSONObject data = new JSONObject(handNewsJsonStr);
            mPhotoTitle = data.optString(TITLE);
            String Description = data.optString("Description");
            String picUrl = URLDecoder.decode(data.optString(PIC_URL), "utf-8");

            setHolderCommonValue(pubsubHolder, msg, Description, position, pubsubHolder.rlPubsub);
            int resId = R.drawable.chat_hand_photo_no_pic;
            Glide.with(mContext).load(picUrl).placeholder(resId).error(resId).into(pubsubHolder.ivPic);

            // The whole card opens the photo preview using the JSON object parsed at bind time.
            pubsubHolder.rlPubsub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToDetail(data);
                }
            });
        } catch (Exception e) {
            LogTools.e(TAG, e.toString());
        }
    }

    /**
     * Binds a business message. The URI is built before any view is touched, so content whose
     * uriAndroid cannot be parsed throws URISyntaxException into the catch and no view of this row
     * is updated.
     */
    private void setBusinessValue(int position, MsgEntity msg, BaseViewHolder buiinessHolder) {
        String handNewsJsonStr = msg.msgContent;
        try {
            JSONObject data = new JSONObject(handNewsJsonStr);
            mBusinessTitle = data.optString("title");
            mBusinessSubTitle = data.optString("subtitle");
            String dividingLine = data.optString("dividingLine");
            String picUrl = URLDecoder.decode(data.optString("iconUrl"), "utf-8");
            String Description = data.optString("summary");
            String uriAndroid = data.optString("uriAndroid");
            final URI uri = new URI(uriAndroid);

            // Only the exact string "1" shows the divider; absent, empty or any other value hides
            // it.
            if ("1".equals(dividingLine)) {
                buiinessHolder.tvSplit.setVisibility(View.VISIBLE);
            } else {
                buiinessHolder.tvSplit.setVisibility(View.GONE);
            }

            // Must follow the assignments of mBusinessTitle and mBusinessSubTitle above, because
            // setBusinessStatus inside the common binding reads them.
            setHolderCommonValue(buiinessHolder, msg, Description, position, buiinessHolder.rlPubsub);
            Drawable defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_hand_photo_no_pic);
            // An empty iconUrl hides the image view entirely instead of showing the placeholder.
            if (TextUtils.isEmpty(picUrl)) {
                buiinessHolder.ivPic.setVisibility(View.GONE);
            } else {
                buiinessHolder.ivPic.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(picUrl).placeholder(defaultDrawable).error(defaultDrawable).into(buiinessHolder.ivPic);
            }

            buiinessHolder.rlPubsub.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppManager2.openResource(uri);
                }
            });

        } catch (Exception e) {
            LogTools.e(TAG, e.toString());
        }
    }

    /**
     * Text is set later by setTextCommonValue; here only the content view is named as the
     * long-press target.
     */
    private void setTextValue(BaseViewHolder textHolder, MsgEntity msg, int position) {
        setHolderCommonValue(textHolder, msg, msg.msgContent, position, textHolder.tvContent);
    }

    /**
     * Sent image: the bubble shows only the picture, so text and mask are hidden and the loading
     * spinner follows the SENDING state. msgSendState must not be null, since equals is called on
     * it.
     */
    private void setImageToValue(BaseViewHolder imageHolder, MsgEntity msg, int position) {
        setHolderCommonValue(imageHolder, msg, msg.msgContent, position, imageHolder.tvContent);
        imageHolder.tvMask.setVisibility(View.GONE);
        imageHolder.tvContent.setVisibility(View.GONE);
        if (msg.msgSendState.equals(SendState.SENDING.name())) {
            imageHolder.loadingProgressbar.setVisibility(View.VISIBLE);
        } else {
            imageHolder.loadingProgressbar.setVisibility(View.GONE);
        }

    }

    /**
     * Received image: like the sent case, but the state icon and spinner are always hidden, as
     * there is no send state to show for an incoming picture.
     */
    private void setImageFromValue(BaseViewHolder imageHolder, MsgEntity msg, int position) {
        setHolderCommonValue(imageHolder, msg, msg.msgContent, position, imageHolder.tvContent);
        imageHolder.tvContent.setVisibility(View.GONE);
        imageHolder.tvMask.setVisibility(View.GONE);
        imageHolder.ivState.setVisibility(View.GONE);
        imageHolder.loadingProgressbar.setVisibility(View.GONE);
    }

    /**
     * Binds a public-account or rich news card from the first element of Articles; further
     * articles are ignored. A missing src object makes optString throw a NullPointerException,
     * which the catch below logs. The decoded item link decides the click route: links containing
     * the task-service path open the category-free detail, others open by message type.
     */
    private void setPubsubNewsValue(int position, MsgEntity msg, BaseViewHolder pubsubHolder) {
        String pubsubNewsJsonStr = msg.msgContent;
        try {
            JSONObject data = new JSONObject(pubsubNewsJsonStr);
            final JSONObject src = data.optJSONObject("src");
            final String srcCateId = src.optString("srcCateId");
            JSONArray articles = data.optJSONArray(ARTICLES);
            if (articles != null) {
                // get(0) throws on an empty array, which the catch logs; a first element without
                // an item object leaves the card unbound.
                final JSONObject item = ((JSONObject) articles.get(0)).optJSONObject(ITEM);
                if (item != null) {
                    String title = item.optString(TITLE);
                    String picUrl = URLDecoder.decode(item.optString(PIC_URL), "utf-8");
                    setHolderCommonValue(pubsubHolder, msg, title, position, pubsubHolder.rlPubsub);
                    Drawable defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.w3news);
                    Glide.with(mContext).load(picUrl).placeholder(defaultDrawable).error(defaultDrawable).into(pubsubHolder.ivPic);

                    String url = URLDecoder.decode(item.optString(PIC_LINK), "utf-8");
                    if (url.contains("corp.example/m/Service/MEAPRESTServlet?service=hxtask")) {
                        mIsHxTask = true;
                    } else {
                        mIsHxTask = false;
                    }
                    // 每条消息记住自己的类型，点击时不受后绑定的消息影响
                    final boolean isHxTask = mIsHxTask;
                    pubsubHolder.rlPubsub.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isHxTask) {
                                goToPubsubNewsDetail(msg, item);
                            } else {
                                // pub/news opens the public-account article by category id and
                                // rich/news opens the news module; no other type reaches this
                                // point.
                                if (msg.msgType.equals(MESSAGETYPE_PUB_NEWS)) {
                                    goToPubsubNewsDetail(msg, item, srcCateId);
                                } else if (msg.msgType.equals(MESSAGETYPE_RICH_NEWS)) {
                                    goToRichNewsDetail(msg);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogTools.e(TAG, e.toString());
        }
    }

    /**
     * Received voice message: the duration in seconds comes from the voice player, is shown with
     * two leading spaces and a trailing quote mark, and sizes the bubble via getVoiceWidth. Right
     * gravity keeps the text on the side away from the speaker icon that setAudioFromCommonValue
     * places on the left.
     */
    private void setAudioFromValue(final BaseViewHolder audiofromHolder, final MsgEntity msg, final int position) {
        int audioFromSeconds = VoicePlay.getInstance(Common.getVoiceType()).getSeconds(msg.msgContent);
        setHolderCommonValue(audiofromHolder, msg, "  " + audioFromSeconds + "\"", position, audiofromHolder.tvContent);
        audiofromHolder.tvContent.setWidth(getVoiceWidth(audioFromSeconds));
        audiofromHolder.tvContent.setGravity(Gravity.RIGHT);
        audiofromHolder.tvContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setAudioFromClickOpreate(audiofromHolder, msg, position, v);
            }
        });
        // Returning true consumes the long press, so the tap listener above does not also fire and
        // start playback.
        audiofromHolder.tvContent.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(msg);
                return true;
            }
        });

    }

    /**
     * Sent voice message: the same width rule as the received case, but the seconds come first
     * with a trailing space, the text is left-aligned and the icon sits on the right.
     */
    private void setAudioToValue(final BaseViewHolder audiotoHolder, final MsgEntity msg, final int position) {
        int audioToSeconds = VoicePlay.getInstance(Common.getVoiceType()).getSeconds(msg.msgContent);
        setHolderCommonValue(audiotoHolder, msg, audioToSeconds + "\" ", position, audiotoHolder.tvContent);
        audiotoHolder.tvContent.setWidth(getVoiceWidth(audioToSeconds));
        audiotoHolder.tvContent.setGravity(Gravity.LEFT);
        audiotoHolder.tvContent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setAudioToClickOpreate(msg, position, v);
            }
        });
        audiotoHolder.tvContent.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(msg);
                return true;
            }
        });
    }

    /**
     * Binds a public-account or hotline card. Content mentioning hotlineId anywhere, even inside
     * another field's value, is treated as a hotline card. Hotline cards tag the row with the
     * hotline id string; public-account cards tag it with a PubsubEntity built from the JSON and
     * marked unsubscribed, and the click handler branches on the tag's type.
     */
    private void setPubsubCardValue(int position, MsgEntity msg, BaseViewHolder pubsubCardHolder) {

        String pubCardJsonStr = msg.msgContent;
        try {
            JSONObject jsonObject = new JSONObject(pubCardJsonStr);
            // 需要pic-url、公众号ID、公众号名称、二维码图片url-------start
            PubsubEntity w3sPubsubVO = null;
            String picUrl;
            String name;
            String description;
            // 热线消息
            if (jsonObject.has("hotlineId") || pubCardJsonStr.contains("hotlineId")) {
                picUrl = jsonObject.optString("hotlineIconUrl");
                name = jsonObject.optString("hotlineName");
                description = jsonObject.optString("hotlineDescription");
                jsonObject.optString("hotlineId");
            } else { // 公众号消息
                picUrl = jsonObject.optString("nodePicUrl");
                String nodeId = jsonObject.optString("nodeId");
                name = jsonObject.optString("nodeName");
                String qrBigImgUrl = jsonObject.optString("qrcodeBigUrl");
                description = jsonObject.optString("description");
                w3sPubsubVO = new PubsubEntity();
                w3sPubsubVO.pubsubId = nodeId;
                w3sPubsubVO.setPubsubName(name);
                w3sPubsubVO.iconUrl = picUrl;
                w3sPubsubVO.isSubscribed = false;
                w3sPubsubVO.qrcodeBigUrl = qrBigImgUrl;
                w3sPubsubVO.description = description;
                // 英文描述
                w3sPubsubVO.descriptionEn = jsonObject.optString("descriptionEn");
            }

            // Must run before the tag is set below, so the long-press listener the common binding
            // installs on rlPubsub is in place whichever card type this is.
            setHolderCommonValue(pubsubCardHolder, msg, name, position, pubsubCardHolder.rlPubsub);
            if (picUrl != null) {
                picUrl = URLDecoder.decode(picUrl, "utf-8");
            }
            Drawable defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);
            // 需要pic-url、公众号ID、公众号名称、二维码图片url--------end
            pubsubCardHolder.tvDepartment.setText(description);
            // 热线消息
            if (jsonObject.has("hotlineId") || pubCardJsonStr.contains("hotlineId")) {
                // getString is used here, so if the text mentions hotlineId but the key is absent
                // this throws JSONException, the catch logs it, and the click listener is never
                // set.
                pubsubCardHolder.rlPubsub.setTag(jsonObject.getString("hotlineId"));
                defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.w3s_hotline);
            } else { // 公众号消息
                pubsubCardHolder.rlPubsub.setTag(w3sPubsubVO);
            }

            Glide.with(mContext).load(picUrl).placeholder(defaultDrawable).error(defaultDrawable).into(pubsubCardHolder.ivPic);
            pubsubCardHolder.rlPubsub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A String tag means a hotline card, opened by id in the hotline screen; any
                    // other tag is cast to PubsubEntity and opened as a public account.
                    if (v.getTag() instanceof String) {
                        String service = (String) v.getTag();
                        Intent intent = new Intent(mContext, HotlineDetailsActivity.class);
                        intent.putExtra("serviceCallId", service);
                        mContext.startActivity(intent);
                    } else {
                        PubsubEntity w3 = (PubsubEntity) v.getTag();
                        goToPubsubDetails(w3);
                    }
                }
            });
        } catch (Exception e1) {
            LogTools.e(TAG, e1);
        }
    }

    /**
     * Binds a person card. The localized sub-object supplies name and department, while account
     * and photoUrl come from the top level. Only JSONException is caught here, so other runtime
     * failures propagate to the adapter.
     */
    private void setPersonCardValue(int position, MsgEntity msg, BaseViewHolder personCardHolder) {

        try {
            JSONObject jsonObject = new JSONObject(msg.msgContent);
            // 从一个含有cn和en的json串中解析出对应语言的JSONObject对象------start
            JSONObject sourceObject = getRightJSONObject(jsonObject);
            // 从对象中取出对应name和department字段，部门字段不需要国际化------start

            String name = sourceObject.optString("name");
            // optString turns a JSON null into the text "null", so such values are mapped to empty
            // strings before display.
            if ("null".equals(name)) {
                name = "";
            }
            String department = sourceObject.optString("department");
            if ("null".equals(department)) {
                department = "";
            }
            // 从入参中获取账号
            final String account = jsonObject.optString("account");
            // The employee id is appended to the name only when the name does not already contain
            // it, ignoring case. Example: with id "S001", name "Sam S001" is shown as is, while
            // "Sam" becomes "Sam S001".
            String employeeId = XmppUtil.format2EmployeeId(account);

            String photoUrl = jsonObject.optString("photoUrl");
            if (name.toUpperCase().contains(employeeId.toUpperCase())) {
                setHolderCommonValue(personCardHolder, msg, name, position, personCardHolder.rlPubsub);
            } else {
                // 名片消息昵称和工号排版
                setHolderCommonValue(personCardHolder, msg, name + " " + employeeId, position, personCardHolder.rlPubsub);
            }

            Glide.with(mContext).load(photoUrl).placeholder(mOptionsPubNewDefaultImageResId).error(mOptionsPubNewDefaultImageResId)
                    .into(personCardHolder.ivPic);

            personCardHolder.tvDepartment.setText(department);
            // Tapping the card opens the contact page for the card's account, not for the message
            // sender.
            personCardHolder.rlPubsub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    showPersonDetailInfo(account);

                }
            });
        } catch (JSONException e) {
            LogTools.e(TAG, e);
        }
    }

    /**
     * Binds a public-account document. Light and gray icons are chosen from the file suffix, and
     * the file is saved as docId.suffix under the collections document path. Download controls
     * start hidden and are restored only when this message is in loadStateMap, that is after the
     * user tapped it in some factory.
     */
    private void setDocumentValue(int position, MsgEntity msg, BaseViewHolder documentViewHolder) {
        final PubsubMessageEntity entity = PubSubUtil.msgToPublicNoMsg(msg);
        String suffix = entity.suffixName;
        final int lightPicRId = PubSubUtil.getLightPicResourceId(suffix);
        final int grayPicRId = PubSubUtil.getGrayPicResourceId(suffix);
        final int lightPicRId_final = lightPicRId;
        final int grayPicRId_final = grayPicRId;

        setHolderCommonValue(documentViewHolder, msg, null, position, documentViewHolder.pubSubChatDocumentRl);
        documentViewHolder.pubSubChatDocumentImageIv.setBackgroundResource(lightPicRId);
        final String docId = entity.docId;

        final String savePath = CollectionUtils.getPubsubFilePath(CollectionType.DOCUMENT, docId + "." + entity.suffixName);

        // Any non-null loadState, which documentClickOpreate sets on the first tap, hides the
        // unread marker; a document never opened keeps it visible.
        if (entity.loadState != null) {
            if (documentViewHolder.pubSubChatMediaUnloadMarker != null) {
                documentViewHolder.pubSubChatMediaUnloadMarker.setVisibility(View.INVISIBLE);
            }
        } else {
            if (documentViewHolder.pubSubChatMediaUnloadMarker != null) {
                documentViewHolder.pubSubChatMediaUnloadMarker.setVisibility(View.VISIBLE);
            }
        }
        documentViewHolder.pubSubChatDocumentPb.setVisibility(View.GONE);
        documentViewHolder.pubSubChatDocumentImageIvPause.setVisibility(View.GONE);
        documentViewHolder.pubSubChatDocumentImageIvPlay.setVisibility(View.GONE);
        // containsKey guards the unboxing of get, which would throw a NullPointerException for a
        // missing key.
        if (loadStateMap.containsKey(entity.msgId) && loadStateMap.get(entity.msgId)) {
            initDocumentViewByState(documentViewHolder, docId, entity, savePath, grayPicRId_final, lightPicRId_final);
        }
        // Tap marks the document read and then starts, pauses, resumes or opens it according to
        // its download record.
        documentViewHolder.pubSubChatDocumentRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                documentClickOpreate(documentViewHolder, docId, entity, savePath, grayPicRId_final, lightPicRId_final, position);
            }
        });
        documentViewHolder.pubSubChatDocumentRl.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(msg);
                return true;
            }
        });
        documentViewHolder.pubSubChatDocumentNameTv.setText(entity.fileName);
    }

    /**
     * Converts the chat message into its public-account form and hands both to the audio binder.
     */
    private void setAudioHolder(int position, MsgEntity msg, BaseViewHolder audioViewHolder) {

        final PubsubMessageEntity pubsubMsg = PubSubUtil.msgToPublicNoMsg(msg);
        bindDataForAudioViewHolder(position, pubsubMsg, msg, audioViewHolder);
    }

    private void setVideoHolder(int position, MsgEntity msg, BaseViewHolder videoViewHolder) {
        final PubsubMessageEntity pubsubMsg = PubSubUtil.msgToPublicNoMsg(msg);

        bindDataToVideoHolder(position, pubsubMsg, msg, videoViewHolder);
    }

    /**
     * Public-account image: the image area is both the long-press target and the tap target that
     * opens the full-size URL viewer.
     */
    private void setPubSubImageViewHolder(int position, final MsgEntity msg, BaseViewHolder imageViewHolder) {
        final PubsubMessageEntity pubsubMsg = PubSubUtil.msgToPublicNoMsg(msg);
        setHolderCommonValue(imageViewHolder, msg, null, position, imageViewHolder.imageAreaView);

        imageViewHolder.imageAreaView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                showLongClickDialog(msg);
                return true;
            }
        });
        imageViewHolder.imageAreaView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ImageURLViewActivity.class);
                intent.putExtra("PUBSUB_DETAIL_IMAGE_URL", pubsubMsg.picUrl);
                mContext.startActivity(intent);
            }
        });

        Glide.with(mContext).load(pubsubMsg.picUrl).placeholder(mOptionsImageResId).error(mOptionsImageResId).into(imageViewHolder.imageAreaView);
    }

    /**
     * Binds a to-do urge card. If the content cannot be turned into the model,
     * msgToTodoUrgeModelMsg returns null and no view of this row is touched.
     */
    private void setTodoUrgeViewHolder(int position, final MsgEntity msg, BaseViewHolder imageViewHolder) {
        final TodoApplyUrgeIMModel todoUrgeMsg = msgToTodoUrgeModelMsg(msg);

        if (todoUrgeMsg != null) {
            setHolderCommonValue(imageViewHolder, msg, null, position, imageViewHolder.imageAreaView);
            // msgFrom "1" shows the flow name alone; any other value appends the localized urge
            // suffix.
            if ("1".equals(todoUrgeMsg.getMsgFrom())) {
                imageViewHolder.tvEflowName.setText(todoUrgeMsg.getEflowName());
            } else {
                imageViewHolder.tvEflowName.setText(todoUrgeMsg.getEflowName() + mContext.getString(R.string.todo_eflow_urge));
            }
            // An empty node name hides the second line instead of leaving it blank.
            if (TextUtils.isEmpty(todoUrgeMsg.getNodeName())) {
                imageViewHolder.tvEflowContent.setVisibility(View.GONE);
            } else {
                imageViewHolder.tvEflowContent.setVisibility(View.VISIBLE);
                imageViewHolder.tvEflowContent.setText(todoUrgeMsg.getNodeName());
            }

            imageViewHolder.rlTodoUrgeContainer.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showLongClickDialog(msg);
                    return true;
                }
            });
            imageViewHolder.rlTodoUrgeContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes the tap by role. The applicant, matched to the user name ignoring
                    // case, opens the application status page with infoDic as Base64 JSON. Anyone
                    // else must pass isApprover or gets a permission toast. Approvers go to batch
                    // approval when the forward URL names it, or to the to-do detail by Base64
                    // task uuid when no forward URL is set; any other non-empty forward URL leads
                    // nowhere.
                    if (Commons.getUserName().equalsIgnoreCase(todoUrgeMsg.getApplicant())) {// 识别申请人
                        // NO_WRAP keeps the Base64 text free of line breaks, which a URI cannot
                        // contain unescaped.
                        final String statusDetails = Base64.encodeToString(JsonUtils.parseObject2Json(todoUrgeMsg.getInfoDic()).toString().getBytes(),
                                Base64.NO_WRAP);
                        try {
                            URI uri = new URI(
                                    "activity://huawei.w3.localapp.apply/statusDetailsActivity?isFromUrgeMsg=1&TodoApplyStatusItemModel="
                                            + statusDetails);
                            BundleManager.openResource(mContext, uri);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!isApprover(Commons.getUserName(), todoUrgeMsg.getInfoDic().getApprover())) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.todo_apply_permission_tips), Toast.LENGTH_SHORT).show();
                        } else { // 识别审批人
                            if (todoUrgeMsg.getForwardAndroidUrl() != null && !StringUtils.isEmptyOrNull(todoUrgeMsg.getForwardAndroidUrl())) {
                                if ("huawei.w3.localapp.times.approve.ui.BatchApprove".equals(todoUrgeMsg.getForwardAndroidUrl())) { // 工时批量审批
                                    try {
                                        URI uri = new URI("activity://huawei.w3.times/BatchApprove");
                                        BundleManager.openResource(mContext, uri);
                                    } catch (URISyntaxException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // The task uuid is Base64-encoded, but the applicant is appended
                                // as is; a character illegal in a URI makes the constructor throw,
                                // and the catch only logs it.
                                final String taskuuidStr = Base64.encodeToString(todoUrgeMsg.getTaskuuid().getBytes(), Base64.NO_WRAP);
                                try {
                                    URI uri = new URI("activity://huawei.w3.localapp.todo/detailsActivity?isFromUrgeMsg=1&taskUUID=" + taskuuidStr
                                            + "&appID=1&applicat=" + todoUrgeMsg.getApplicant());
                                    BundleManager.openResource(mContext, uri);
                                } catch (URISyntaxException e) {
                                    LogTools.e(e);
                                }
                            }

                        }
                    }

                }
            });
        }
    }

    /**
     * 设置聊天界面 头像、消息内容<br/>
     *
     * @param holder
     * @param msg
     * @param longClickView
     */
    private void setHolderCommonValue(final BaseViewHolder holder, final MsgEntity msg, CharSequence content, int position, View longClickView) {
        // Binds what every type shares, in this order: avatar and name, type-specific content,
        // send-state icons, long-press menu, date divider, source line. content may be null only
        // for the types that set their own content, because the final else calls toString on it.
        setMemberInfo(holder, msg);
        String onetoone = msg.msgType;
        String sender = msg.msgSender;

        // Business rows render content through the expression converter and then read the title
        // fields setBusinessValue stored just before this call.
        if (MessageType.BUSINESS_COMMON.getValue().equals(onetoone)) {
            setBusinessStatus(holder, content);
            setMsgSendSource(msg, holder, position);
        } else if (MESSAGETYPE_INSTANT_SHARE.equals(onetoone)) {
            // Instant-share rows use mPhotoTitle, which setPhotoValue assigned just before; an
            // empty title leaves the previous text in place.
            if (!TextUtils.isEmpty(content)) {
                holder.tvContent.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, content.toString()));
            }
            if (!TextUtils.isEmpty(mPhotoTitle)) {
                holder.tvTitle.setText(mPhotoTitle);
            }
            setMsgSendSource(msg, holder, position);
        } else if (MessageType.TEXT_PLAIN.getValue().equals(onetoone)) {
            setTextCommonValue(holder, msg, longClickView);
        } else if (MessageType.FILE_IMAGE.getValue().equals(onetoone)) {
            setImageCommonValue(holder, msg);
        } else if (MessageType.AUDIO_OGG.getValue().equals(onetoone)) {
            // Sent voice shows a static right-side icon in gray; received voice goes through
            // setAudioFromCommonValue, which also handles the unread dot.
            if (Utils.isMeSend(sender)) {
                holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing_f3, 0);
                holder.tvContent.setTextColor(Color.parseColor("#b2b2b2"));
                holder.tvContent.setText(content);
            } else {
                setAudioFromCommonValue(holder, msg, content);
            }
        } else if (MESSAGETYPE_NOTICE.equalsIgnoreCase(onetoone)) {
            // A notice whose content parses as a room event hides the bubble and avatar and shows
            // only the reminder line; when parsing returns null this row is left as it was.
            RoomEvent event = RoomEvent.fromJson(msg.msgContent);
            if (event != null) {
                if (holder.llContent != null) {
                    holder.llContent.setVisibility(View.GONE);
                }
                if (holder.ivHead != null) {
                    holder.ivHead.setVisibility(View.GONE);
                }
                holder.tvRemind.setVisibility(View.VISIBLE);
                // 显示通知文案
                holder.tvRemind.setText(event.getMessage());
            }

        } else if (MessageType.NEWS_DOCUMENT.getValue().equals(onetoone) || MessageType.NEWS_AUDIO.getValue().equals(onetoone)
                || MessageType.NEWS_VIDEO.getValue().equals(onetoone) || MessageType.NEWS_IMAGE.getValue().equals(onetoone)
                || MessageType.TODO.getValue().equals(onetoone)) {
            // 这些类型的内容由各自的方法设置
        } else {
            // Reached by card and news types, whose title or name is shortened: text of 40 or more
            // characters keeps its first 36 and gains "...", so a 50-character name becomes 39
            // characters, while 39 or fewer pass through unchanged.
            String text = content.toString();
            // 达到40个字符时只显示前36个
            if (content.toString().length() >= 40) {
                text = content.toString().substring(0, 36) + "...";
                content = text;
            }
            holder.tvContent.setText(content);
        }
        setSendingStateByMsgType(msg, holder);

        // Binders with their own long-press listener pass null here. Instant-share rows still
        // consume the long press but open no menu.
        if (longClickView != null) {
            longClickView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (!MESSAGETYPE_INSTANT_SHARE.equals(msg.msgType)) {
                        showLongClickDialog(msg);
                    }
                    return true;
                }
            });
        }
        // The date divider reads the adapter's previous item, so position must be this message's
        // adapter index.
        setMsgSendDate(msg, holder, position);
        setMsgSendSource(msg, holder, position);
    }

    /**
     * Shows src.srcAppName of a business message after the localized "source" prefix, or hides the
     * line when that name is absent or empty. A missing src makes getJSONObject throw; the catch
     * logs it and leaves tvSource as it was.
     */
    private void setBusinessSendSource(BaseViewHolder holder, MsgEntity msg) {
        try {
            JSONObject json = new JSONObject(msg.msgContent);
            JSONObject srcJson = json.getJSONObject("src");

            String source = null;
            if (srcJson != null) {
                if (srcJson.has("srcAppName")) {
                    source = srcJson.getString("srcAppName");
                }

                if (TextUtils.isEmpty(source)) {
                    holder.tvSource.setVisibility(View.GONE);
                } else {
                    holder.tvSource.setVisibility(View.VISIBLE);
                    holder.tvSource.setText(mContext.getString(R.string.msg_source) + source);
                }
            }
        } catch (JSONException e) {
            LogTools.e(TAG, e.toString());
        }
    }

    /**
     * 商务业务消息
     *
     * @param holder
     * @param content
     */
    private void setBusinessStatus(BaseViewHolder holder, CharSequence content) {
        // Reads mBusinessTitle and mBusinessSubTitle, so setBusinessValue must assign them first;
        // each line is hidden when its value is empty so a recycled row drops earlier text.
        if (!TextUtils.isEmpty(content)) {
            holder.tvContent.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, content.toString()));
        }

        if (!TextUtils.isEmpty(mBusinessTitle)) {
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(mBusinessTitle);
        } else {
            holder.tvTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBusinessSubTitle)) {
            holder.tvTitleSecond.setVisibility(View.VISIBLE);
            holder.tvTitleSecond.setText(mBusinessSubTitle);
        } else {
            holder.tvTitleSecond.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the source line by type when the layout has one. News-like types read
     * src.srcCateNameCN, falling back to srcCateName; business defers to setBusinessSendSource;
     * all other types treat msg.source as the name of a string resource.
     */
    private void setMsgSendSource(MsgEntity msg, BaseViewHolder holder, int position) {
        String source;

        if (holder.tvSource != null) {
            String onetoone = msg.msgType;

            if (MESSAGETYPE_INSTANT_SHARE.equals(onetoone) || MESSAGETYPE_RICH_NEWS.equals(onetoone) || MESSAGETYPE_PUB_NEWS.equals(onetoone)
                    || MessageType.NEWS_AUDIO.getValue().equals(onetoone) || MessageType.NEWS_DOCUMENT.getValue().equals(onetoone)
                    || MessageType.NEWS_IMAGE.getValue().equals(onetoone) || MessageType.NEWS_VIDEO.getValue().equals(onetoone)) {
                // Hidden first, so a parse failure or empty source leaves the line hidden rather
                // than showing a recycled value.
                holder.tvSource.setVisibility(View.GONE);
                String contents = msg.msgContent;
                try {
                    JSONObject json = new JSONObject(contents);
                    JSONObject srcJson = json.getJSONObject("src");
                    source = null;
                    if (srcJson != null) {
                        if (srcJson.has("srcCateNameCN")) {
                            source = srcJson.getString("srcCateNameCN");
                        } else if (srcJson.has("srcCateName")) {
                            source = srcJson.getString("srcCateName");
                        }

                        if (!TextUtils.isEmpty(source)) {
                            holder.tvSource.setVisibility(View.VISIBLE);
                            holder.tvSource.setText(mContext.getString(R.string.msg_source) + source);

                        } else {
                            holder.tvSource.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    LogTools.e(TAG, e.toString());
                }
            } else if (MessageType.BUSINESS_COMMON.getValue().equals(onetoone)) {
                setBusinessSendSource(holder, msg);
            } else {
                source = msg.source;
                if (!TextUtils.isEmpty(source)) {
                    // getIdentifier returns 0 when no string resource has that name, and the raw
                    // source text is shown instead.
                    int resId = mContext.getResources().getIdentifier(source, "string", mContext.getPackageName());
                    if (resId != 0) {
                        source = mContext.getString(resId);
                    }
                    holder.tvSource.setVisibility(View.VISIBLE);
                    holder.tvSource.setText(source);
                } else {
                    holder.tvSource.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows a date divider above the first row and above any row sent at least 60,000 ms after the
     * previous adapter item. Example: previous 10:00:00, this 10:00:59 is 59,000 ms, no divider;
     * 10:01:00 is exactly 60,000 and shows it. Send times are millisecond strings, so a
     * non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    private void setMsgSendDate(MsgEntity msg, BaseViewHolder holder, int position) {
        holder.tvSendDate.setVisibility(View.GONE);
        long time = Long.valueOf(msg.msgSendTime);
        MsgEntity preMsg;

        String language = Commons.getLanguage();

        if (position > 0) {
            preMsg = (MsgEntity) adpter.getItem(position - 1);
            if ((time - Long.valueOf(preMsg.msgSendTime)) >= 60 * 1000) {
                holder.tvSendDate.setVisibility(View.VISIBLE);
                // A Chinese language setting uses the month-day pattern with Chinese unit
                // characters; every other language gets MM-dd HH:mm.
                if ("zh".equalsIgnoreCase(language)) {
                    holder.tvSendDate.setText(Utils.getFormatTime("MM月dd日  HH:mm", time));
                } else {
                    holder.tvSendDate.setText(Utils.getFormatTime("MM-dd HH:mm", time));
                }
            }
        } else if (position == 0) {
            holder.tvSendDate.setVisibility(View.VISIBLE);
            if ("zh".equalsIgnoreCase(language)) {
                holder.tvSendDate.setText(Utils.getFormatTime("MM月dd日  HH:mm", time));
            } else {
                holder.tvSendDate.setText(Utils.getFormatTime("MM-dd HH:mm", time));
            }
        }
    }

    /**
     * Only the current user's messages show send state. Images use their own rule without pbState;
     * the listed types share setSendingState; business, instant-share and notice rows leave their
     * state views untouched.
     */
    private void setSendingStateByMsgType(MsgEntity msg, BaseViewHolder holder) {
        String onetoone = msg.msgType;
        boolean isMeSend = Utils.isMeSend(msg.msgSender);
        if (isMeSend) {
            if (MessageType.FILE_IMAGE.getValue().equals(onetoone)) {
                setImageToStateValue(msg, holder);
            } else if (MessageType.NEWS_AUDIO.getValue().equals(onetoone) || MessageType.AUDIO_OGG.getValue().equals(onetoone)
                    || MessageType.VCARD_USER.getValue().equals(onetoone) || MessageType.TEXT_PLAIN.getValue().equals(onetoone)
                    || MessageType.VCARD_PUBSUBNODE.getValue().equals(onetoone) || MessageType.VCARD_HOTLINE.getValue().equals(onetoone)
                    || MessageType.NEWS_IMAGE.getValue().equals(onetoone) || MessageType.NEWS_DOCUMENT.getValue().equals(onetoone)
                    || MessageType.NEWS_AUDIO.getValue().equals(onetoone) || MessageType.NEWS_VIDEO.getValue().equals(onetoone)
                    || MessageType.TODO.getValue().equals(onetoone)
                    || MESSAGETYPE_PUB_NEWS.equals(onetoone) || MESSAGETYPE_RICH_NEWS.equals(onetoone)) {
                setSendingState(msg, holder);
            }
        }
    }

    /**
     * SENDING shows the spinner, SUCCEED hides both views, and FAIL shows a tappable retry icon.
     */
    private void setSendingState(MsgEntity msg, BaseViewHolder holder) {
        if (SendState.SENDING.name().equals(msg.msgSendState)) {
            holder.ivState.setVisibility(View.GONE);
            holder.pbState.setVisibility(View.VISIBLE);
        } else if (SendState.SUCCEED.name().equals(msg.msgSendState)) {
            holder.pbState.setVisibility(View.GONE);
            holder.ivState.setVisibility(View.GONE);
        } else if (SendState.FAIL.name().equals(msg.msgSendState)) {
            holder.pbState.setVisibility(View.GONE);
            holder.ivState.setVisibility(View.VISIBLE);
            holder.ivState.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while the dialog is already up does nothing, so repeated taps cannot
                    // stack dialogs.
                    if (mResendDialog == null || !mResendDialog.isShowing()) {
                        reSendMsgDailog(msg);
                    }
                }
            });
        }
    }

    /**
     * Reuses one dialog, rebinding title, body and both buttons to this message each time it
     * opens. Confirming marks the message with RESEND_MSG, stamps it with the current server time
     * and passes it to MsgObserveControll to notify observers.
     */
    private void reSendMsgDailog(final MsgEntity msg) {
        if (mResendDialog == null) {
            mResendDialog = new W3Dialog(mContext);
        }

        // Reaches into the dialog's own content view to set the body text to 16;
        // TextView.setTextSize with a float uses sp.
        TextView tip = (TextView) mResendDialog.getWindow().getDecorView().findViewById(R.id.dialog_content);
        tip.setTextSize(16);

        mResendDialog.setTitleText(mContext.getResources().getString(R.string.share_dialog_attention));
        mResendDialog.setBodyText(mContext.getResources().getString(R.string.chat_resend_confirm));
        mResendDialog.setLeftButton(mContext.getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mResendDialog.setRightButton(mContext.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // resend msg
                msg.handlerMsgType = HandlerMsgType.RESEND_MSG;
                msg.msgSendTime = String.valueOf(XmppUtil.getServerTime());
                MsgObserveControll.getInstance().notifyChange(msg);

            }
        });
        mResendDialog.show();

    }

    /**
     * Opens the photo module's preview for an instant-share post: ChannelId, ChannelName and
     * PostId from the message become channelId, channelName and postId in a new JSON object,
     * Base64-encoded into w3_bundle_args. The host context is used rather than mContext, and any
     * failure is only logged.
     */
    private void goToDetail(JSONObject data) {
        try {
            String ChannelId = data.optString("ChannelId");
            String channelName = data.optString("ChannelName");
            String postId = data.optString("PostId");

            JSONObject para = new JSONObject();

            para.put("channelId", ChannelId);
            para.put("postId", postId);
            para.put("channelName", channelName);

            URI uri;
            StringBuilder strB = new StringBuilder();
            strB.append("activity://com.huawei.w3photo/previewActivity?w3_bundle_args=");
            strB.append(Base64.encodeToString(para.toString().getBytes(), Base64.NO_WRAP));
            uri = new URI(strB.toString());
            BundleManager.openResource(StoreUtility.getHostContext(), uri);

        } catch (Exception e) {
            LogTools.e(e);
        }

    }

    /**
     * 设置自己发送的图片消息的发送状态<br/>
     *
     * @param msg
     * @param holder<br/>
     */
    private void setImageToStateValue(MsgEntity msg, BaseViewHolder holder) {
        // Sent images never show pbState here; their upload progress is the loadingProgressbar set
        // in setImageToValue. Only FAIL shows the retry icon.
        if (SendState.FAIL.name().equals(msg.msgSendState)) {
            holder.pbState.setVisibility(View.GONE);
            holder.ivState.setVisibility(View.VISIBLE);
            holder.ivState.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mResendDialog == null || !mResendDialog.isShowing()) {
                        reSendMsgDailog(msg);
                    }
                }
            });
        } else {
            holder.pbState.setVisibility(View.GONE);
            holder.ivState.setVisibility(View.GONE);
        }
    }

    /**
     * 文本消息体<br/>
     *
     * @param holder
     * @param msg<br/>
     */
    private void setTextCommonValue(BaseViewHolder holder, MsgEntity msg, View longClickView) {
        // Forced visible because a notice bound earlier on the same recycled holder may have
        // hidden the bubble and avatar.
        holder.llContent.setVisibility(View.VISIBLE);
        holder.ivHead.setVisibility(View.VISIBLE);
        SpannableString str = null;
        // 动图
        String animated = FaceConversionUtil.getInstace().isAnimatedFace(msg.msgContent);
        // A non-empty result means the content names an animated face, which is drawn as an image
        // in place of the text view, with its own long-press menu.
        if (!TextUtils.isEmpty(animated)) {
            int resId = FaceConversionUtil.getInstace().getExpressionResId(mContext, animated);
            holder.ivAnimated.setVisibility(View.VISIBLE);
            holder.tvContent.setVisibility(View.GONE);
            Glide.with(mContext).load(resId).into(holder.ivAnimated);
            holder.ivAnimated.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showLongClickDialog(msg);
                    return true;
                }
            });
        } else {
            str = FaceConversionUtil.getInstace().getExpressionString(mContext, msg.msgContent);
            holder.ivAnimated.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(str);

            // After setText the view's text may carry URLSpans; each is overlaid with a W3URLSpan
            // built from the same URL and the shared dialog fragment, over the same start and end.
            CharSequence text = holder.tvContent.getText();
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) holder.tvContent.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                for (URLSpan url : urls) {
                    W3URLSpan w3UrlSpan = new W3URLSpan(mContext, url.getURL(), dialogFragment);

                    style.setSpan(w3UrlSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.tvContent.setText(style);
            }

        }

    }

    /**
     * 对方的语音消息内容<br/>
     *
     * @param holder
     * @param msg
     * @param content<br/>
     */
    private void setAudioFromCommonValue(BaseViewHolder holder, MsgEntity msg, CharSequence content) {
        // Left-side static speaker icon in gray; the unread dot follows msgReadState so a recycled
        // row reflects the current message.
        holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_f3, 0, 0, 0);
        holder.tvContent.setTextColor(Color.parseColor("#b2b2b2"));
        holder.tvContent.setText(content);

        if (ReadState.UNREAD.name().equals(msg.msgReadState)) {
            holder.ivUnread.setVisibility(View.VISIBLE);
        } else {
            holder.ivUnread.setVisibility(View.GONE);
        }

    }

    /**
     * Loads the picture for an image message. For the sender, a local file named in the content is
     * preferred while it still exists; otherwise, and for received images, the server copy is
     * fetched by document id. With no usable file and an empty docId the image view is left as it
     * was.
     */
    private void setImageCommonValue(BaseViewHolder holder, MsgEntity msg) {
        final String docId = msg.msgDocId;

        if (MessageType.FILE_IMAGE.getValue().equals(msg.msgType) && Utils.isMeSend(msg.msgSender)) {

            String filePath = XmppMessageUtil.getPathFromImageMessageContent(msg.msgContent);

            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                Glide.with(mContext).load(filePath).into(holder.imgContent);
            } else {
                if (!TextUtils.isEmpty(docId)) {
                    loadImageFromDocId(docId, holder, msg.msgType);
                }
            }
        } else {
            if (!TextUtils.isEmpty(docId)) {
                loadImageFromDocId(docId, holder, msg.msgType);
            }
        }

        holder.imgContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview opens only once the message reached SUCCEED; taps on sending or failed
                // images do nothing.
                if (SendState.SUCCEED.name().equals(msg.msgSendState)) {
                    // 跳转到图片预览界面
                    enterPreview(msg);
                }
            }
        });
        holder.imgContent.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(msg);
                return true;
            }
        });

    }

    /**
     * Requests a 96*96 thumbnail of the document and caches it on disk with DiskCacheStrategy.ALL.
     * The caller here always passes FILE_IMAGE, so the right-hand placeholder and error drawables
     * are the ones used.
     */
    private void loadImageFromDocId(String docId, BaseViewHolder holder, String type) {
        EDMUrl edmUrl = new EDMUrl(RLContant.TOKEN_URL, docId);
        edmUrl.setThumb("96*96");
        int placeResId;
        int errorResId;
        if (ContentType.IMAGE_FROM.name().equals(type) || MessageType.FILE_IMAGE.getValue().equals(type)) {
            placeResId = R.drawable.chat_send_rightpicture;
        } else {
            placeResId = R.drawable.chat_send_leftpicture;
        }
        if (ContentType.IMAGE_FROM.name().equals(type) || MessageType.FILE_IMAGE.getValue().equals(type)) {
            errorResId = R.drawable.chat_send_rightpicture_error;
        } else {
            errorResId = R.drawable.chat_send_leftpicture_error;
        }
        Glide.with(mContext).onTrimMemory(60);
        Glide.with(mContext).load(edmUrl).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(placeResId).error(errorResId).into(holder.imgContent);
    }

    /**
     * Handles a tap on a received voice bubble: hides the unread dot, saves READED once, then
     * toggles playback. The left compound drawable, index 0, is swapped for the animation on first
     * tap; if that animation is running the player stops, otherwise the view is tagged "from" and
     * playback starts.
     */
    private void setAudioFromClickOpreate(BaseViewHolder audiofromHolder, MsgEntity msg, int position, View v) {
        audiofromHolder.ivUnread.setVisibility(View.GONE);
        if (ReadState.UNREAD.name().equals(msg.msgReadState)) {
            msg.msgReadState = ReadState.READED.name();
            MsgDbHelper.getInstance().updateMsgByPacketId(msg);
        }

        if (!VoicePlay.isVoiceFile(msg.msgContent)) {
            Toast.makeText(mContext, R.string.record_file_not_exist, Toast.LENGTH_SHORT).show();
        } else {
            TextView textView = (TextView) v;
            if (!(textView.getCompoundDrawables()[0] instanceof AnimationDrawable)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.anim.chatfrom_voice_playing_anim, 0, 0, 0);
            }
            AnimationDrawable animationFromDrawable = (AnimationDrawable) textView.getCompoundDrawables()[0];
            if (animationFromDrawable.isRunning()) {
                VoicePlay.getInstance(Common.getVoiceType()).stop();
            } else {
                textView.setTag("from");
                VoicePlay.getInstance(Common.getVoiceType()).play(msg.msgContent, textView, position, msg);
            }
        }
    }

    /**
     * Sent counterpart: the same toggle using the right compound drawable, index 2, and the tag
     * "to"; there is no unread state to clear.
     */
    private void setAudioToClickOpreate(MsgEntity msg, int position, View v) {
        if (!VoicePlay.isVoiceFile(msg.msgContent)) {
            Toast.makeText(mContext, R.string.record_file_not_exist, Toast.LENGTH_SHORT).show();
        } else {
            TextView textView = (TextView) v;
            if (!(textView.getCompoundDrawables()[2] instanceof AnimationDrawable)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.anim.chatto_voice_playing_anim, 0);
            }
            AnimationDrawable animationFromDrawable = (AnimationDrawable) textView.getCompoundDrawables()[2];
            if (animationFromDrawable.isRunning()) {
                VoicePlay.getInstance(Common.getVoiceType()).stop();
            } else {
                textView.setTag("to");
                VoicePlay.getInstance(Common.getVoiceType()).play(msg.msgContent, textView, position, msg);
            }
        }
    }

    /**
     * 将PubsubJSON对象构造成PubsubEntity对象<br/>
     *
     * @param jsonObject
     * @return <br/>
     */
    private PubsubEntity getPubSubVo(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        return PubSubRequestUtil.parsePubSubEntity(jsonObject);
    }

    /**
     * 判断是否是审批人
     *
     * @param userId
     * @param approver
     * @return <br/>
     */
    public static boolean isApprover(String userId, String approver) {

        boolean isApprover = false;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(approver)) {
            userId = userId.toLowerCase();
            approver = approver.toLowerCase();

            if (approver.contains(userId.substring(1, userId.length()))) {
                isApprover = true;
            }
        } else {
            LogTools.w("Todo", "[MsgItemFactory] isApprover string error!");
        }

        return isApprover;
    }

    /**
     * Builds the to-do urge model from the message JSON, adding contentType and id from the
     * message itself before conversion. A null message, null content or malformed JSON all yield
     * null.
     */
    public static TodoApplyUrgeIMModel msgToTodoUrgeModelMsg(MsgEntity message) {

        if (message == null) {
            return null;
        }

        String content = message.msgContent;

        if (content == null) {
            return null;
        }

        TodoApplyUrgeIMModel todoUrgeMsg = null;

        try {
            JSONObject msgJsonObject = new JSONObject(content);
            msgJsonObject.put("contentType", message.msgType);
            msgJsonObject.put("id", message.packetId);

            // infoDic may arrive as a nested object, kept as is, or as JSON text, parsed into an
            // object first so the model conversion sees one shape; an empty string is left
            // untouched.
            if (msgJsonObject.opt("infoDic") instanceof JSONObject) {
            } else if (msgJsonObject.opt("infoDic") instanceof String) {
                if (!TextUtils.isEmpty(msgJsonObject.optString("infoDic"))) {
                    JSONObject jsonInfoDic = new JSONObject(msgJsonObject.optString("infoDic"));
                    msgJsonObject.put("infoDic", jsonInfoDic);
                }
            }

            todoUrgeMsg = (TodoApplyUrgeIMModel) JsonUtils.parseJson2Object(msgJsonObject.toString(), TodoApplyUrgeIMModel.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return todoUrgeMsg;
    }

    /**
     * Binds a public-account audio card. The common binding runs first, so the entity's own time
     * text then replaces the date set there, and the line is hidden when the entity has no time.
     * The play button carries the media URL as its tag and hands the entity to the shared media
     * player.
     */
    private void bindDataForAudioViewHolder(int position, final PubsubMessageEntity entity, final MsgEntity msg, final BaseViewHolder audioViewHolder) {

        setHolderCommonValue(audioViewHolder, msg, null, position, audioViewHolder.pubSubChatMediaAudioRl);
        audioViewHolder.audioShowImageBtn.setTag(entity.mediaUrl);
        String sendTime = entity.time;
        if (sendTime != null && sendTime.trim().length() > 0) {// 有此值才显示
            audioViewHolder.tvSendDate.setText(sendTime);
        } else {
            audioViewHolder.tvSendDate.setVisibility(View.GONE);
        }

        audioViewHolder.audioTitle.setText(entity.fileName);
        Glide.with(mContext).load(entity.picUrl).into(audioViewHolder.audioShowImage);

        // The length label is blanked when the entity has no length, so a recycled row does not
        // show another card's duration.
        audioViewHolder.audioLength.setText(entity.length != null
                ? mContext.getString(R.string.pubsub_video_content_length_tv, entity.length) : "");
        audioViewHolder.audioShowImageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PubSubUtil.playMedia(entity, v, mContext);

            }
        });
        audioViewHolder.audioShowImageBtn.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(msg);
                return true;
            }
        });

    }

    /**
     * Video counterpart of the audio binder; the tag is set before the common binding, and the
     * length label is only written when a length exists.
     */
    private void bindDataToVideoHolder(int position, final PubsubMessageEntity entity, final MsgEntity msg, final BaseViewHolder videoViewHolder) {
        videoViewHolder.videoShowImageBtn.setTag(entity.mediaUrl);

        setHolderCommonValue(videoViewHolder, msg, null, position, videoViewHolder.pubSubChatMediaVideoRl);

        String sendTime = entity.time;
        if (sendTime != null && sendTime.trim().length() > 0) {// 有此值才显示
            videoViewHolder.tvSendDate.setText(sendTime);
        } else {
            videoViewHolder.tvSendDate.setVisibility(View.GONE);
        }
        videoViewHolder.videoTitle.setText(entity.fileName);

        Glide.with(mContext).load(entity.picUrl).into(videoViewHolder.videoShowImage);
        if (entity.length != null) {
            videoViewHolder.videoLength.setText(mContext.getString(R.string.pubsub_video_content_length_tv, entity.length));
        }

        videoViewHolder.videoShowImageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View playBtn) {
                PubSubUtil.playMedia(entity, playBtn, mContext);

            }
        });
        videoViewHolder.videoShowImageBtn.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showLongClickDialog(msg);
                return true;
            }
        });
    }

    /**
     * Opens the shared long-press menu for this message unless it is already visible.
     */
    private void showLongClickDialog(MsgEntity msg) {
        if (!dialogFragment.getDialog().isShowing()) {
            dialogFragment.onCreateDialog(msg);
        }
    }

    /**
     * Restores a tracked document's controls from its download record. Status 3, marked not
     * finished, shows the resume icon and stored progress; status 1 with the file present shows
     * the light icon; status 0, or no record at all since the default is 0, shows the gray icon
     * with progress and calls loadFile so this screen observes the task. Other combinations leave
     * the controls hidden.
     */
    private void initDocumentViewByState(BaseViewHolder documentViewHolder, final String docId, final PubsubMessageEntity entity, final String savePath,
            final int grayPicRId_final, final int lightPicRId_final) {
        int downloadStatus = 0;
        Downloader downloader = downloadManager.getDownloadByDocId(docId);
        if (downloader != null) {
            downloadStatus = downloader.getDownloadStatus();
        }
        if (documentViewHolder.pubSubChatMediaUnloadMarker != null) {
            documentViewHolder.pubSubChatMediaUnloadMarker.setVisibility(View.INVISIBLE);
        }

        if (downloadStatus == 3) { // 下载未完成
            documentViewHolder.pubSubChatDocumentImageIvPlay.setVisibility(View.VISIBLE);
            documentViewHolder.pubSubChatDocumentImageIvPause.setVisibility(View.GONE);
            // Percentage from bytes: 512 of 2048 gives 25. The long literal keeps the product in
            // long arithmetic, and a size of zero or less shows 0.
            int progress = downloader.getFileSize() > 0 ? (int) (downloader.getCompleteSize() * 100L / downloader.getFileSize()) : 0;
            documentViewHolder.pubSubChatDocumentPb.setVisibility(View.VISIBLE);
            documentViewHolder.pubSubChatDocumentPb.setProgress(progress);
        } else if (new File(savePath).exists() && downloadStatus == 1) { // 已下载完成
            documentViewHolder.pubSubChatDocumentImageIv.setBackgroundResource(lightPicRId_final);
            documentViewHolder.pubSubChatDocumentImageIvPlay.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentImageIvPause.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentPb.setVisibility(View.GONE);

        } else if (downloadStatus == 0) {
            documentViewHolder.pubSubChatDocumentImageIvPlay.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentImageIv.setBackgroundResource(grayPicRId_final);
            documentViewHolder.pubSubChatDocumentPb.setVisibility(View.VISIBLE);
            if (downloader != null) {
                int progress = downloader.getFileSize() > 0 ? (int) (downloader.getCompleteSize() * 100L / downloader.getFileSize()) : 0;
                documentViewHolder.pubSubChatDocumentPb.setProgress(progress);
            } else {
                documentViewHolder.pubSubChatDocumentPb.setProgress(0);
            }
            loadFile(documentViewHolder, lightPicRId_final, grayPicRId_final, docId, savePath, entity);
        }
    }

    /**
     * Tap handler. Marks the document read in memory and in the database and copies the new
     * content into the adapter's item so later binds see it. If a task for this document is
     * already recorded, possibly from another screen, and this message is not yet tracked, it only
     * starts tracking and refreshes the list; otherwise it acts on the download record and tracks
     * the message.
     */
    private void documentClickOpreate(BaseViewHolder documentViewHolder, final String docId, final PubsubMessageEntity entity, final String savePath,
            final int grayPicRId_final, final int lightPicRId_final, int position) {
        if (documentViewHolder.pubSubChatMediaUnloadMarker != null) {
            documentViewHolder.pubSubChatMediaUnloadMarker.setVisibility(View.INVISIBLE);
        }
        entity.loadState = "isReaded";
        MsgEntity msg = PubSubUtil.saveReadStateToDatabase(entity, "isReaded");
        ((MsgEntity) adpter.getItem(position)).msgContent = msg.msgContent;

        if (taskMap.containsKey(entity.docId) && !loadStateMap.containsKey(entity.msgId)) {
            loadStateMap.put(entity.msgId, true);
            adpter.notifyDataSetChanged();
        } else {
            setDocumentDownLoad(documentViewHolder, docId, entity, savePath, grayPicRId_final, lightPicRId_final);
            loadStateMap.put(entity.msgId, true);
        }

    }

    /**
     * Guards against opening the same document twice: set before the login check starts and
     * cleared by mHandler when a String result arrives.
     */
    private boolean isCanOpenDoc;

    /**
     * Acts on a tap by download record, where -100 means none was found. A finished file opens
     * after the login check; status 0 pauses the task recorded in taskMap, if any; status 3 starts
     * a new task with the same parameters, observes it and saves status 0 so later binds treat it
     * as running; anything else, including no record, goes through loadFile.
     */
    private void setDocumentDownLoad(BaseViewHolder documentViewHolder, final String docId, final PubsubMessageEntity entity, final String savePath,
            final int grayPicRId_final, final int lightPicRId_final) {
        int downloadStatus = -100; // 无下载记录
        Downloader downloader = downloadManager.getDownloadByDocId(entity.docId);
        if (downloader != null) {
            downloadStatus = downloader.getDownloadStatus();
        }
        if (new File(savePath).exists() && downloadStatus == 1) {
            if (!isCanOpenDoc) {
                isCanOpenDoc = true;
                PubSubUtil.checkIdeskIsLogin(mHandler, savePath);
            }

        } else if (downloadStatus == 0) {
            if (taskMap.containsKey(entity.docId)) {
                downloadManager.pause(taskMap.get(docId));
            }
        } else if (downloadStatus == 3) {

            MPDownloadDBHelper dbHelper = new MPDownloadDBHelper(mContext);
            MPEDMDownloadParams params = null;
            params = new MPEDMDownloadParams();
            params.setDocId(docId);
            params.setRequestType(0);
            params.setSavePath(savePath);
            params.setRequetsTokenUrl(PubSubConstants.getTokeUrl(mContext));

            int taskId = downloadManager.start(params);
            taskMap.put(docId, taskId);
            observedTasks.add(taskId);
            registerDownLoadObserver(documentViewHolder, lightPicRId_final, grayPicRId_final, taskId, entity);
            // downloader is non-null here because status 3 could only have come from an existing
            // record.
            downloader.setDownloadStatus(0);
            dbHelper.updateDownloader(downloader);
        } else {
            Log.d(TAG, "add entity id: " + entity.msgId);
            loadFile(documentViewHolder, lightPicRId_final, grayPicRId_final, docId, savePath, entity);
        }

    }

    /**
     * Receives the result of the login check started in setDocumentDownLoad. Only String payloads
     * are handled: what 0 opens the document locally, what 1 shows the failure toast, and in both
     * cases the open guard is released. The no-argument Handler binds to the looper of the thread
     * that constructs the factory.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object object = msg.obj;

            if (object instanceof String) {
                switch (what) {
                    case 0: // 打开本地文档
                        PubSubUtil.openDocFromLocal(mContext, String.valueOf(object));
                        break;
                    case 1: // 打开文档失败
                        Toast.makeText(W3mApp.getInstance(), R.string.mjet_document_open_file_failure, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                isCanOpenDoc = false;
            }
        }
    };

    /**
     * Opens a pub/news article. With an empty category id nothing happens. The public account is
     * looked up locally; if absent it is fetched, the first returned entity is saved as
     * unsubscribed when still unknown locally, and the article opens with it. A failed request is
     * only logged, so the tap then has no visible effect.
     */
    private void goToPubsubNewsDetail(final MsgEntity msg, final JSONObject item, String srcCateId) {
        final PubsubMessageEntity pubMsg = PubSubUtil.msgToPublicNoMsg(msg);
        try {
            if (!TextUtils.isEmpty(srcCateId)) {
                final String url = URLDecoder.decode(item.optString(PIC_LINK), "utf-8");
                final String isComment = item.optString(IS_COMMENT);
                final String newsTitle = item.optString(TITLE);

                PubsubEntity pubVo = PubsubDBHelper.getInstance().findById(srcCateId);
                if (pubVo == null) { // 本地没有时从服务器获取公众号详情
                    GetPubSubDetailRequest request = new GetPubSubDetailRequest(GetPubSubDetailRequest.getSingleRequestParams(srcCateId));
                    MPHttpManager.asyncRequest(request, new Callback() {

                        @Override
                        public void onFailure(Request<?> request, MPHttpException error) {
                            LogTools.e(TAG, "公众号详情获取异常" + error.toString());
                        }

                        @Override
                        public void onResponse(MPHttpResult result) {
                            final List<PubsubEntity> entityList = Utils.convertObjectListByClass((List) result.getEntity(), PubsubEntity.class);
                            // An empty or null result list means no account was returned, and
                            // nothing opens.
                            if (entityList != null && entityList.size() != 0) {
                                PubsubEntity value = PubsubDBHelper.getInstance().findById(entityList.get(0).pubsubId);
                                if (value == null) {
                                    entityList.get(0).isSubscribed = false;
                                    PubsubDBHelper.getInstance().save(entityList.get(0));
                                }
                                goToNewsDetail(newsTitle, url, isComment, msg, pubMsg, mContext, entityList.get(0).getPubsubName(), entityList.get(0));
                            }
                        }
                    });
                } else {
                    goToNewsDetail(newsTitle, url, isComment, msg, pubMsg, mContext, pubVo.getPubsubName(), pubVo);
                }
            }
        } catch (final Exception e) {
            Toast.makeText(W3mApp.getInstance(), R.string.business_error_content, Toast.LENGTH_SHORT).show();
            LogTools.e(TAG, e.toString());
        }
    }

    /**
     * Launches the news detail with the account name as screen title plus the article title, link,
     * comment flag, message id and both entities. The mContext parameter shadows the field, so
     * callers pass the context explicitly.
     */
    private void goToNewsDetail(String newsTitle, String url, String isComment, MsgEntity msg, PubsubMessageEntity pubMsg, Context mContext,
            String pubsubName, PubsubEntity pubsub) {
        Intent intent = new Intent(mContext, NewsDetailsActivity.class);
        intent.putExtra("title", pubsubName);
        intent.putExtra("news_title", newsTitle);
        intent.putExtra("url", url);
        intent.putExtra("isComment", isComment);
        intent.putExtra("msgId", String.valueOf(msg.packetId));
        intent.putExtra("pubMsg", pubMsg);
        intent.putExtra("pubsubVO", pubsub);
        intent.putExtra("pubsubMoreNewsIndex", 0);
        mContext.startActivity(intent);
    }

    /**
     * Opens an article whose link matched the task-service path; unlike the category variant it
     * passes no account name or account entity and needs no lookup.
     */
    private void goToPubsubNewsDetail(MsgEntity msg, JSONObject item) {
        PubsubMessageEntity pubMsg = PubSubUtil.msgToPublicNoMsg(msg);
        try {
            String url = URLDecoder.decode(item.optString(PIC_LINK), "utf-8");
            String isComment = item.optString(IS_COMMENT);
            String newsTitle = item.optString(TITLE);

            Intent intent = new Intent(mContext, NewsDetailsActivity.class);
            intent.putExtra("news_title", newsTitle);
            intent.putExtra("url", url);
            intent.putExtra("isComment", isComment);
            intent.putExtra("msgId", String.valueOf(msg.packetId));
            intent.putExtra("pubMsg", pubMsg);
            intent.putExtra("pubsubMoreNewsIndex", 0);
            mContext.startActivity(intent);

        } catch (Exception e) {
            LogTools.e(TAG, e.toString());
        }
    }

    /**
     * 根据JSON字符串解析成JSONObject对象，返回指定语言的那个JSONObject<br/>
     *
     * @param jsonObject
     * @return
     * @throws JSONException <br/>
     */
    private JSONObject getRightJSONObject(JSONObject jsonObject) throws JSONException {
        // en and cn hold JSON text. If only one is non-empty it is used; if both are, a Chinese
        // language setting picks cn and any other picks en. If both are empty, the first branch
        // parses an empty string, which throws JSONException to the caller.
        JSONObject sourceObject = null;
        String enString = jsonObject.optString("en");
        String cnString = jsonObject.optString("cn");
        // 如果有空的字段时，显示非空的那个-start
        if (TextUtils.isEmpty(enString)) {
            sourceObject = new JSONObject(cnString);
        }

        if (TextUtils.isEmpty(cnString)) {
            sourceObject = new JSONObject(enString);
        }
        // 如果有空的字段时，显示非空的那个-end
        // 都不为空时，根据当前环境语言显示对应的串-start
        if (!TextUtils.isEmpty(enString) && !TextUtils.isEmpty(cnString)) {
            String language = Commons.getLanguage();
            if ("zh".equalsIgnoreCase(language)) {
                sourceObject = new JSONObject(cnString);
            } else {
                sourceObject = new JSONObject(enString);
            }
        }
        // 都不为空时，根据当前环境语言显示对应的串-end
        return sourceObject;
    }

    /**
     * 语音消息最大跳答宽度<br/>
     *
     * @param seconds
     * @return <br/>
     */
    private int getVoiceWidth(int seconds) {
        // Example: 5 s gives 96 dp + 5 × 10 dp = 146 dp; 11 s gives 96 + 110 = 206 dp, which the
        // cap below clamps to 200 dp. All values are pixels converted from those dp sizes.
        int width = VOICE_MIN_WIDTH + seconds * VOICE_SECOND_WIDTH; // 最小宽度+秒*每一秒增加的宽度
        if (width > VOICE_MAX_WIDTH) { // 对最大宽度取最小值
            width = VOICE_MAX_WIDTH;
        }
        return width;
    }

    /**
     * Prefers the stored account entry; the card-built entity, always marked unsubscribed, is used
     * only when none is stored.
     */
    private void goToPubsubDetails(PubsubEntity pubsubVo) {
        PubsubEntity w3sPubsubVO = PubsubDBHelper.getInstance().findById(pubsubVo.pubsubId);
        if (w3sPubsubVO == null) {
            w3sPubsubVO = pubsubVo;
        }
        Intent intent = new Intent(mContext, W3PubSubDetailsActivity.class);
        intent.putExtra("PUBSUB_OBJECT_VALUE", w3sPubsubVO);
        mContext.startActivity(intent);
    }

    /**
     * Loads the sender's avatar as a circle, with the default head as placeholder and error image,
     * and makes it open the sender's contact page. On received rows in group chats the name line
     * shows the contact book's name and employee id when found, else the message's sender name,
     * else the raw sender; one-to-one chats hide it.
     */
    private void setMemberInfo(BaseViewHolder holder, final MsgEntity msg) {
        String employeeId = msg.msgSender;
        // An empty sender skips formatting and is passed as is to the icon URL lookup.
        if (!TextUtils.isEmpty(employeeId)) {
            employeeId = XmppUtil.format2EmployeeId(employeeId);
        }
        String IconUrl;
        IconUrl = ContactEntity.getUserIconUrl(employeeId, 1);

        // 将头像变成圆形
        BitmapPool glidePool = Glide.get(mContext).getBitmapPool();
        Glide.with(mContext).load(IconUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(mOptionsPubNewDefaultImageResId)
                .error(mOptionsPubNewDefaultImageResId).into(holder.ivHead);
        holder.ivHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersonDetailInfo(msg.msgSender);
            }
        });
        if (holder instanceof FromViewHolder) {
            if (ChatType.MULTI.equals(msg.conversationType)) {
                // 群聊显示名字，优先用商务通讯录的名字
                if (((FromViewHolder) holder).tvName != null) {
                    ((FromViewHolder) holder).tvName.setVisibility(View.VISIBLE);
                    String name = msg.SenderName;
                    // 商务通讯录的昵称优先
                    ContactEntity vo = ContactDBHelper.getInstance().findByAccount(msg.msgSender);
                    // A contact book entry wins over the name carried in the message.
                    if (vo != null) {
                        name = vo.name + " " + vo.employeeId;
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = msg.msgSender;
                    }
                    ((FromViewHolder) holder).tvName.setText(name);
                }
            } else {
                // 单聊不需要显示名字
                if (((FromViewHolder) holder).tvName != null) {
                    ((FromViewHolder) holder).tvName.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showPersonDetailInfo(String account) {

        Intent mIntent = new Intent(mContext, VcardActivity.class);
        mIntent.putExtra("w3account", account);
        mContext.startActivity(mIntent);

    }

    // 跳转到图片预览界面
    private void enterPreview(MsgEntity msg) {
        // The preview receives the conversation and packet ids rather than the image itself.
        Intent intent = new Intent(mContext, PreviewActivity.class);
        intent.putExtra("chatId", msg.conversationId);
        intent.putExtra("msgId", msg.packetId);
        mContext.startActivity(intent);
    }

    /**
     * Starts a download for the document when taskMap has no task for it, then registers this
     * factory's observer once per task. Without a token URL or a docId nothing happens. A task
     * started by another screen is reused, so several screens can observe the same download.
     */
    private void loadFile(BaseViewHolder documentViewHolder, final int lightPicRId_final, final int grayPicRId_final, final String docId,
            final String savePath, final PubsubMessageEntity entity) {

        if (PubSubConstants.getTokeUrl(mContext) != null && docId != null) {
            Log.i(TAG, "tokenUrl: " + PubSubConstants.getTokeUrl(mContext));
            MPEDMDownloadParams params = new MPEDMDownloadParams();
            params.setDocId(docId);
            params.setRequestType(0);
            params.setSavePath(savePath);
            params.setRequetsTokenUrl(PubSubConstants.getTokeUrl(mContext));

            if (!taskMap.containsKey(docId)) {
                int taskId = downloadManager.start(params);
                Log.d(TAG, "taskId: " + taskId + ", docId : " + docId);
                taskMap.put(docId, taskId);
            }
            // taskMap is shared by every chat screen; each screen's factory observes a task once.
            int taskId = taskMap.get(docId);
            if (observedTasks.add(taskId)) {
                registerDownLoadObserver(documentViewHolder, lightPicRId_final, grayPicRId_final, taskId, entity);
            }
        }
    }

    /**
     * Each observer closes over the holder and entity of the row that registered it. Because
     * holders are recycled, the setDownLoad methods recheck loadStateMap and the document id
     * before touching views. Start and pause only refresh the list so binding redraws from the
     * download record.
     */
    private void registerDownLoadObserver(final BaseViewHolder documentViewHolder, final int lightPicRId_final, final int grayPicRId_final,
            final int taskId, final PubsubMessageEntity entity) {
        final MPDownloadObserver observer = new MPDownloadObserver() {

            @Override
            public void onProgress(Downloader downloader, int progress) {
                super.onProgress(downloader, progress);
                setDownLoadProgress(downloader, documentViewHolder, entity, progress);
            }

            @Override
            public void onSuccess(Downloader downloader) {
                super.onSuccess(downloader);
                setDownLoadSuccess(documentViewHolder, entity, downloader, lightPicRId_final);
            }

            @Override
            public void onFailed(Downloader downloader, int errorCode, String errorMessage) {
                super.onFailed(downloader, errorCode, errorMessage);
                setDownLoadFailed(documentViewHolder, entity, downloader, grayPicRId_final);
            }

            @Override
            public void onPause(Downloader downloader) {
                super.onPause(downloader);
                adpter.notifyDataSetChanged();
            }

            @Override
            public void onStart(Downloader downloader) {
                super.onStart(downloader);
                adpter.notifyDataSetChanged();
            }
        };
        downloadManager.registerDataSetObserver(taskId, observer);
        // Refreshing after registration lets rows rebind with the new task recorded in taskMap.
        adpter.notifyDataSetChanged();
    }

    /**
     * Resets the icon and controls only when this row still tracks the same document, then always
     * drops the task from taskMap so the next tap starts a new download.
     */
    private void setDownLoadFailed(BaseViewHolder documentViewHolder, PubsubMessageEntity entity, Downloader downloader, final int grayPicRId_final) {
        if (loadStateMap.containsKey(entity.msgId) && loadStateMap.get(entity.msgId) && downloader.getDocId().equals(entity.docId)) {
            documentViewHolder.pubSubChatDocumentImageIv.setBackgroundResource(grayPicRId_final);
            documentViewHolder.pubSubChatDocumentImageIvPlay.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentImageIvPause.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentPb.setVisibility(View.GONE);
            loadStateMap.remove(entity.msgId);
        }
        taskMap.remove(downloader.getDocId());
    }

    /**
     * Mirrors the failure path with the light icon, drops the task and refreshes the list so other
     * rows showing this document rebind.
     */
    private void setDownLoadSuccess(BaseViewHolder documentViewHolder, PubsubMessageEntity entity, Downloader downloader, final int lightPicRId_final) {

        if (loadStateMap.containsKey(entity.msgId) && loadStateMap.get(entity.msgId) && downloader.getDocId().equals(entity.docId)) {

            documentViewHolder.pubSubChatDocumentImageIv.setBackgroundResource(lightPicRId_final);
            documentViewHolder.pubSubChatDocumentImageIvPlay.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentImageIvPause.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentPb.setVisibility(View.GONE);
            loadStateMap.remove(entity.msgId);
        }

        taskMap.remove(downloader.getDocId());
        adpter.notifyDataSetChanged();
    }

    /**
     * Progress is a 0–100 percentage; the pause icon shows while the task runs. Rows that no
     * longer track this document are left alone.
     */
    private void setDownLoadProgress(Downloader downloader, BaseViewHolder documentViewHolder, PubsubMessageEntity entity, int progress) {
        if (loadStateMap.containsKey(entity.msgId) && loadStateMap.get(entity.msgId) && downloader.getDocId().equals(entity.docId)) {
            documentViewHolder.pubSubChatDocumentImageIvPause.setVisibility(View.VISIBLE);
            documentViewHolder.pubSubChatDocumentImageIvPlay.setVisibility(View.GONE);
            documentViewHolder.pubSubChatDocumentPb.setVisibility(View.VISIBLE);
            documentViewHolder.pubSubChatDocumentPb.setMax(100);
            documentViewHolder.pubSubChatDocumentPb.setProgress(progress);
        }
    }

    /**
     * Opens the news module for a rich/news message. Fields are read with getX, so the first
     * missing key aborts parsing and every later field stays empty, yet the module still opens.
     * The payload puts the item's Description under Title and its Title under newsTitle, along
     * with the article id, the category id as appId and the picture URL, Base64-encoded into
     * w3_bundle_args.
     */
    private void goToRichNewsDetail(MsgEntity msg) {
        String id = "";
        String title = "";
        String newsTitle = "";
        String appid = "";
        String picUrl = "";
        String content = msg.msgContent;
        try {
            JSONObject json = new JSONObject(content);
            JSONArray jsa = json.getJSONArray(ARTICLES);
            JSONObject itemJson = jsa.getJSONObject(0).getJSONObject(ITEM);
            appid = json.getJSONObject("src").getString("srcCateId");
            id = jsa.getJSONObject(0).getString("itemId");
            title = itemJson.getString(TITLE);
            newsTitle = itemJson.getString("Description");
            picUrl = itemJson.getString(PIC_URL);
        } catch (JSONException e) {
            LogTools.e(TAG, e.toString());
        }

        com.alibaba.fastjson.JSONObject para = new com.alibaba.fastjson.JSONObject();
        para.put("id", id);
        para.put("Title", newsTitle);
        para.put("appId", appid);
        para.put("pic_link", picUrl);
        para.put("newsTitle", title);

        URI uri;
        try {
            StringBuilder strB = new StringBuilder();
            strB.append("activity://huawei.w3.localapp.news/mainActivity?w3_bundle_args=");
            strB.append(Base64.encodeToString(para.toString().getBytes(), Base64.NO_WRAP));
            uri = new URI(strB.toString());
            BundleManager.openResource(StoreUtility.getHostContext(), uri);
        } catch (URISyntaxException e) {
            LogTools.e(e);
        }
    }
}
