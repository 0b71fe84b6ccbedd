/*
 * Renders a list of subscription-account chat messages. getView picks a layout from each entity's
 * msgType, reuses the recycled row when its tag matches, and then a bind method fills the row and
 * wires its click and long-click actions. The holder-based view methods store the holder they use
 * in a per-type adapter field, and the matching bind method reads that field right afterwards, so
 * the two must run back to back on the UI thread. Document rows drive downloads through one
 * MPDownloadManager, and taskMap, loadStateMap and observedHolders tie document ids, tapped
 * messages, task ids and drawing holders together. Long presses open a per-type menu whose choices
 * go to the IMenuDialogAction the caller sets.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.hwa.android.mobstat.StatService;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.W3ContextMenuDialog;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.subscription.common.PubSubConstants;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.connector.IMenuDialogAction;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.db.WhiteListDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity.News;
import com.huawei.it.w3m.im.subscription.ui.ImageURLViewActivity;
import com.huawei.it.w3m.im.subscription.ui.NewsDetailsActivity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.appmanager.AppManager2;
import com.huawei.w3.appmanager.utils.BundleManager;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.download.DownloadParams;
import com.huawei.w3.mobile.core.download.Downloader;
import com.huawei.w3.mobile.core.download.MPDownloadDBHelper;
import com.huawei.w3.mobile.core.download.MPDownloadManager;
import com.huawei.w3.mobile.core.download.observe.MPDownloadObserver;
import com.huawei.w3.mobile.core.edm.download.MPEDMDownloadParams;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MDMUtils;
import com.huawei.w3.osgi.BundleComponentData;
import com.huawei.w3.osgi.HostAppUtils;

import huawei.w3.localapp.collections.CollectionType;
import huawei.w3.localapp.collections.CollectionUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that, once it is set as the list's scroll listener,
 * onScrollStateChanged can hold back content image loads during a scroll and reload the visible
 * rows when the list settles.
 */
public class PubsubMessageAdapter extends BaseAdapter implements OnScrollListener {
    private final String TAG = PubsubMessageAdapter.class.getSimpleName();

    private MPFragmentActivity context;

    private LayoutInflater mInflater;

    /**
     * Maps a long-press type key to its menu labels. init fills it from localized strings.
     * createMenuDialog identifies a choice by comparing its label with delete, copy, shared and
     * email, so those four strings must differ or the first matching branch wins.
     */
    private HashMap<String, String[]> dialogMenuMap = null;

    /**
     * Held by reference, so setData and the constructor share the caller's list. getCount and
     * getItem treat a null or empty list as zero rows.
     */
    private List<PubsubMessageEntity> chatMsgEntityList;

    /**
     * Receives delete, copy, resend and notice callbacks. It stays null until setMenuDialogAction
     * is called, and setHxBizCodeText skips it while it is null.
     */
    private IMenuDialogAction mdAction;

    protected MsgDbHelper mMsgsHelper;

    /**
     * Localized menu labels loaded in init. They serve both as the text shown in the dialog and as
     * the keys that createMenuDialog compares when an item is tapped.
     */
    private String delete;

    private String publicNoHeadUrl;

    private String selfHeadUrl;

    private String copy;

    private String shared;
    private String email;

    /**
     * True while the list flings or is dragged. The bind methods skip loading content images while
     * it is set, and the idle branch of onScrollStateChanged loads them for the visible rows.
     */
    private boolean isSrolling = false;

    /**
     * Supplies the header icon URL and the account name for notices, and its pubsubId feeds event
     * info and sharing. buildEventInfo and the share branch of the menu read pubsubId without a
     * null check, so they need this field set.
     */
    private PubsubEntity pubsubEntity;

    /**
     * The holder currently being bound for each row type. A view method assigns it and the bind
     * method it calls reads it at once. Listeners that run later must not rely on these fields,
     * which may by then point at another row; the document click handler re-reads its holder from
     * the clicked view for this reason.
     */
    private NewsViewHolder newsViewHolder = null;
    private SingleNewsViewHolder sNewsHolder = null;
    private TextFromViewHolder textFromViewHolder = null;
    private NoticeViewHolder noticeViewHolder = null;
    private TextToViewHolder textToViewHolder = null;
    private ImageToViewHolder imageToViewHolder = null;
    private ImageFromViewHolder imageFromViewHolder = null;
    private VideoViewHolder videoViewHolder = null;
    private AudioViewHolder audioViewHolder = null;
    private DocumentViewHolder documentViewHolder = null;
    /**
     * Created in init with a getLocalDownloader override, so the manager finds a stored downloader
     * by the document id inside the download parameters.
     */
    private MPDownloadManager downloadManager = null;
    /**
     * Document id to the task id that this adapter started. While an entry exists, loadFile reuses
     * that task instead of starting another one. The observer removes the entry on success or
     * failure, so a later tap can start a fresh task.
     */
    private Map<String, Integer> taskMap = new HashMap<String, Integer>();
    /**
     * Maps the id of each observed task to the holder that last showed its document. A task gets
     * one observer, which draws into this holder while it still shows that document.
     */
    private Map<Integer, DocumentViewHolder> observedHolders = new HashMap<Integer, DocumentViewHolder>();
    /**
     * Message id to true for document rows the user has tapped. Only rows tracked here show
     * download progress, in downloadDoumentUI and in the observer callbacks. Observers remove the
     * entry when a download ends.
     */
    private Map<String, Boolean> loadStateMap = new HashMap<String, Boolean>();
    /**
     * Default head drawables, loaded once in init. They serve as placeholder and error images for
     * the account and self head loads.
     */
    private Drawable pubsubOptionsHeaderResId;
    private Drawable selfOptionsHeaderResId;
    
    /**
     * Leaves the list null, so getCount returns 0 until setData is called. The Glide bitmap pool
     * is fetched here because every CropCircleTransformation the bind methods create uses it.
     */
    public PubsubMessageAdapter(MPFragmentActivity context) {
        glidePool = Glide.get(context).getBitmapPool();
        this.context = context;
        init();
    }

    /**
     * Stores the given list by reference; later changes the caller makes to it are seen on the
     * next notifyDataSetChanged.
     */
    public PubsubMessageAdapter(MPFragmentActivity context, List<PubsubMessageEntity> chatMsgEntityList) {
        glidePool = Glide.get(context).getBitmapPool();

        this.context = context;
        this.chatMsgEntityList = chatMsgEntityList;
        init();
    }

    public void setMenuDialogAction(IMenuDialogAction mdAction) {
        this.mdAction = mdAction;
    }

    /**
     * When pubsubEntity is null the previous account icon URL is kept, but the self icon URL is
     * always replaced, even by null.
     */
    public void setOtherData(PubsubEntity pubsubEntity, String currentUserIconUrl) {
        this.pubsubEntity = pubsubEntity;
        if (this.pubsubEntity != null) {
            publicNoHeadUrl = this.pubsubEntity.iconUrl;
        }
        selfHeadUrl = currentUserIconUrl;

    }

    /**
     * The four label strings are read before dialogMenuMap is filled, because the map's arrays
     * hold those strings. Each key of the map matches a type string that the view methods pass to
     * createMenuDialog.
     */
    private void init() {
        mInflater = LayoutInflater.from(context);
        mMsgsHelper = MsgDbHelper.getInstance();

        delete = context.getResources().getString(R.string.delete);
        copy = context.getResources().getString(R.string.w3s_copy);
        shared = context.getResources().getString(R.string.w3s_transmit);
        email = context.getResources().getString(R.string.decoding_email);

        dialogMenuMap = new HashMap<String, String[]>();
        dialogMenuMap.put("text", new String[] { copy, shared, delete });
        dialogMenuMap.put("image", new String[] { shared, delete});
        dialogMenuMap.put("news", new String[] { delete });
        dialogMenuMap.put("single_news", new String[] { shared, email, delete });
        dialogMenuMap.put("file", new String[] { shared, delete });
        dialogMenuMap.put("video", new String[] { shared, email, delete });
        dialogMenuMap.put("audio", new String[] { shared, email, delete });
        
        pubsubOptionsHeaderResId =W3mApp.getInstance().getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);
        selfOptionsHeaderResId = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
        
        downloadManager = new MPDownloadManager(context) {
            @Override
            public Downloader getLocalDownloader(DownloadParams downloadParams) {
                // Every parameter object handed to this manager must be an MPEDMDownloadParams, as
                // loadFile and openOrDownloadDocumentFile build them; any other type fails this
                // cast.
                return getDownloadByDocId(((MPEDMDownloadParams) downloadParams).getDocId());
            }
        };
    }

    public void setData(List<PubsubMessageEntity> chatMsgEntityList) {
        this.chatMsgEntityList = chatMsgEntityList;
    }

    public List<PubsubMessageEntity> getChatMsgEntityList() {
        return chatMsgEntityList;
    }

    /**
     * Same effect on the adapter's fields as the two-argument setOtherData.
     */
    public void setOtherData(PubsubEntity pubsubEntity, String currentUserIconUrl, XListView xlistView) {
        this.pubsubEntity = pubsubEntity;
        if (this.pubsubEntity != null) {
            publicNoHeadUrl = this.pubsubEntity.iconUrl;
        }
        selfHeadUrl = currentUserIconUrl;
    }

    @Override
    public int getCount() {
        // Returns 0 both for a null list and for an empty one; otherwise it returns the list's
        // size.
        return (chatMsgEntityList != null && chatMsgEntityList.size() >= 1) ? chatMsgEntityList.size() : 0;
    }

    @Override
    public PubsubMessageEntity getItem(int position) {
        // Returns null when the list is null or empty. Otherwise it indexes the list directly, so
        // a position outside the list throws IndexOutOfBoundsException.
        return (chatMsgEntityList != null && chatMsgEntityList.size() >= 1) ? chatMsgEntityList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids shift whenever messages are inserted above or
        // removed.
        return position;
    }

    private long startTime = 0;

    /**
     * Dispatches on msgType to one view method, then, for non-history messages whose row tag is a
     * BaseViewHolder, lets setMsgSendDate overwrite the send-time text that the bind method set.
     * startTime only measures how long one row takes to build and feeds the log line at the end.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        startTime = System.currentTimeMillis();
        final PubsubMessageEntity entity = getItem(position);
        View ret = null;
        LogTools.d(TAG, "entity Type -------> " + entity.msgType);

        if ("business".equals(entity.msgType)) {
            ret = viewBusiness(entity, convertView);
        } else if ("NOTICE".equals(entity.msgType)) {
            ret = viewNotice(convertView, entity, position);
        } else if ("text".equals(entity.msgType)) {
            ret = viewText(convertView, entity, position);
        } else if ("image".equals(entity.msgType) || MessageType.FILE_IMAGE.getValue().equals(entity.msgType)) {
            ret = viewImage(convertView, entity, position);
        } else if ("news".equals(entity.msgType)) {
            ret = viewNews(convertView, entity);
        } else if ("file".equals(entity.msgType)) {
            ret = viewDocument(convertView, entity);
        } else if ("video".equals(entity.msgType)) {
            ret = viewVideo(convertView, entity);
        } else if ("audio".equals(entity.msgType)) {
            ret = viewAudio(convertView, entity);
        } else {
            // A blank untagged View for unknown types. Because it has no tag, the send-date step
            // below skips it.
            ret = new View(context);
        }

        // Business rows are tagged with a String and blank rows have no tag, so only holder-based
        // rows reach setMsgSendDate. History messages keep the time text that their bind method
        // wrote.
        if (ret.getTag() != null && ret.getTag() instanceof BaseViewHolder && !entity.isHistory) {
            setMsgSendDate(entity, (BaseViewHolder) ret.getTag(), position);
        }
        Log.i("xyz-PMessageAdapter:", "" + (System.currentTimeMillis() - startTime));

        return ret;
    }

    /**
     * @description 显示业务视图
     * @param entity 消息实体
     * @param convertView 
     * @return  View
     */
    private View viewBusiness(PubsubMessageEntity entity, View convertView) {
        // serverData plus CreateTime, Base64-encoded, goes into the bundle params as w3_bundle_args
        URI uri = null, androidUri = null;
        // Stays empty if serverData cannot be parsed, in which case the business view receives
        // empty bundle params.
        HashMap<String, String> map = new HashMap<String, String>();
        // A JSONException leaves both URIs null. A bad uriAndroid value leaves uri null as well,
        // because the business view URI is built after it. Either way the exception is printed and
        // rendering goes on.
        try {
            JSONObject para = new JSONObject(entity.serverData);
            String uriAndroid = para.optString("uriAndroid");
            androidUri = new URI(uriAndroid);
            para.put("CreateTime", entity.createTime);
            map.put("w3_bundle_args", Base64.encodeToString(para.toString().getBytes(), Base64.NO_WRAP));
            String url = "view://com.huawei.businessview/businessPubView";
            uri = new URI(url);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A recycled view is reused only when its tag equals the msgType string. Rows tagged with
        // a holder always fail this check, so a fresh business view is opened for them.
        if ((convertView == null) || !entity.msgType.equals(convertView.getTag())) {

            convertView = (View) BundleManager.openResource(context, uri);
            if (convertView != null) {
                convertView.setTag(entity.msgType);
            }
        }
        // When no view could be opened, a blank View is returned with no click action and no
        // bundle params.
        if (convertView == null) {
            convertView = new View(context);
        } else {
            // Copied into a final local so the click listener can capture it; a tap opens
            // androidUri, which may be null if parsing failed.
            final URI openUri = androidUri;
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppManager2.openResource(openUri);
                }
            });
            // The bundle params reach only views that implement BundleComponentData; other views
            // get just the click action.
            if (convertView instanceof BundleComponentData) {
                ((BundleComponentData) convertView).setBundleParams(map);
            }
        }
        return convertView;
    }

    /**
     * @description 显示通知消息
     * @param convertView
     * @param entity pubsubMessageEntity
     * @param position
     * @return  View
     */
    private View viewNotice(View convertView, PubsubMessageEntity entity, final int position) {
        // Reuses the recycled row only when its tag is already a NoticeViewHolder; otherwise it
        // inflates the notice layout and caches the two text views.
        if ((convertView != null) && (convertView.getTag() instanceof NoticeViewHolder)) {
            noticeViewHolder = (NoticeViewHolder) convertView.getTag();
        } else {

            convertView = mInflater.inflate(R.layout.pub_sub_chat_msg_item_notify, null);
            noticeViewHolder = new NoticeViewHolder();
            noticeViewHolder.sendTimeTextView = (TextView) convertView.findViewById(R.id.pub_notice_tv_sendtime);
            noticeViewHolder.tvNoticeText = (TextView) convertView.findViewById(R.id.pub_notice_tv_hx_server_desc);
            convertView.setTag(noticeViewHolder);
        }
        // Notices show entity.time, not createTime, in their time field.
        String time = entity.time;
        noticeViewHolder.sendTimeTextView.setText(time);
        // The text may be JSON carrying an eventType. For {"eventType":"SUBSCRIBED"} the code
        // becomes "SUBSCRIBED". For plain text such as "hello" parsing throws, the code stays
        // "hello", and setHxBizCodeText then shows it verbatim. JSON without eventType yields an
        // empty string.
        String hxBizCode = entity.text;
        try {
            JSONObject json = new JSONObject(hxBizCode);
            hxBizCode = json.optString("eventType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setHxBizCodeText(hxBizCode, position);
        return convertView;
    }

    /**
     * @description 显示视频消息
     * @param convertView 当前View
     * @param entity pubsubMessageEntity
     * @return View
     */
    private View viewVideo(View convertView, PubsubMessageEntity entity) {
        // initVideoViewHolder ignores the view passed to it and always inflates a new layout,
        // which it returns.
        if ((convertView != null) && (convertView.getTag() instanceof VideoViewHolder)) {
            videoViewHolder = (VideoViewHolder) convertView.getTag();
        } else {
            convertView = initVideoViewHolder(convertView);
        }

        bindDataToHolder(entity);

        return convertView;
    }

    /**
     * 初始化VideoViewHodler，构建视图
     * @param convertView  父类View
     * @return View 初始化后的View
     */
    private View initVideoViewHolder(View convertView) {
        videoViewHolder = new VideoViewHolder();

        View view = mInflater.inflate(R.layout.pub_sub_chat_msg_item_video, null);

        videoViewHolder.sendTimeTextView = (TextView) view.findViewById(R.id.tv_sendtime);
        videoViewHolder.headerImg = (ImageView) view.findViewById(R.id.pub_sub_chat_userhead);
        videoViewHolder.videoTitleTv = (TextView) view.findViewById(R.id.video_title);
        videoViewHolder.backGroundImg = (ImageView) view.findViewById(R.id.video_show_image);
        videoViewHolder.playBtnImg = (ImageView) view.findViewById(R.id.video_show_image_btn);
        videoViewHolder.videoLength = (TextView) view.findViewById(R.id.video_length);

        view.setTag(videoViewHolder);
        return view;
    }

    /**
     * @description 给videoViewHolder适配数据
     * @param entity pubsubMessageEntity
     */
    private void bindDataToHolder(final PubsubMessageEntity entity) {
        // The play button carries the media URL as its tag; the click handler passes this same
        // view and the entity to PubSubUtil.playMedia.
        videoViewHolder.playBtnImg.setTag(entity.mediaUrl);

        Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                .error(pubsubOptionsHeaderResId).into(videoViewHolder.headerImg);

        // 消息时间
        String sendTime = entity.createTime;
        // A blank time hides the field, and nothing here shows it again on a recycled row. For
        // non-history rows, setMsgSendDate decides the field's visibility afterwards anyway.
        if ((sendTime != null) && (sendTime.trim().length() > 0)) {
            videoViewHolder.sendTimeTextView.setText(sendTime);
        } else {
            videoViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }

        // 消息文本内容
        videoViewHolder.videoTitleTv.setText(entity.fileName);

        // 显示背景图片
        Glide.with(context).load(entity.picUrl).into(videoViewHolder.backGroundImg);

        Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).into(videoViewHolder.headerImg);

        // The length is inserted into a formatted string resource; a null length hides the label
        // so a recycled row does not keep the previous video's length.
        if (entity.length != null) {
            videoViewHolder.videoLength.setVisibility(View.VISIBLE);
            videoViewHolder.videoLength.setText(context.getString(R.string.pubsub_video_content_length_tv, entity.length));
        } else {
            videoViewHolder.videoLength.setVisibility(View.GONE);
        }

        // 给播放按钮添加点击监听
        videoViewHolder.playBtnImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = buildEventInfo(entity);
                StatService.onEvent(context, "Play_video_pubsub", "播放服务号视频", 1, info, true);
                PubSubUtil.playMedia(entity, v, context);
            }
        });

        // 长按弹框
        videoViewHolder.playBtnImg.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("video", entity, -1);
                return true;
            }
        });
        
        videoViewHolder.backGroundImg.setOnLongClickListener(new OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("video", entity, -1);
                return true;
            }
        });
    }

    /**
     * @description 显示音频消息
     * @param convertView
     * @param entity pubsubMessageEntiy
     * @return View
     */
    private View viewAudio(View convertView, PubsubMessageEntity entity) {
        // Reuses the holder when the recycled view carries an AudioViewHolder; otherwise
        // initAudioViewHolder inflates a new row and ignores convertView.
        if ((convertView != null) && (convertView.getTag() instanceof AudioViewHolder)) {
            audioViewHolder = (AudioViewHolder) convertView.getTag();
        } else {
            convertView = initAudioViewHolder(convertView);
        }
        bindDataForAudioViewHolder(entity);
        return convertView;
    }

    /**
     * @description 初始化AudioViewHolder
     * @param convertView
     * @return  View
     */
    private View initAudioViewHolder(View convertView) {
        audioViewHolder = new AudioViewHolder();

        View view = mInflater.inflate(R.layout.pub_sub_chat_msg_item_audio, null);
        audioViewHolder.sendTimeTextView = (TextView) view.findViewById(R.id.tv_sendtime);
        audioViewHolder.headerImg = (ImageView) view.findViewById(R.id.pub_sub_chat_userhead);
        audioViewHolder.audioTitleTv = (TextView) view.findViewById(R.id.audio_title);
        audioViewHolder.backGroundImg = (ImageView) view.findViewById(R.id.audio_show_image);
        audioViewHolder.playBtnImg = (ImageView) view.findViewById(R.id.audio_show_image_btn);

        view.setTag(audioViewHolder);
        return view;
    }

    /**
     * @description 给音频适配数据
     * @param entity pubsubMessageEntity
     */
    private void bindDataForAudioViewHolder(final PubsubMessageEntity entity) {
        Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                .error(pubsubOptionsHeaderResId).into(audioViewHolder.headerImg);

        // As for video, the play button's tag carries the media URL and the button view is handed
        // to PubSubUtil.playMedia.
        audioViewHolder.playBtnImg.setTag(entity.mediaUrl);
        // 发送时间
        String sendTime = entity.createTime;
        if ((sendTime != null) && (sendTime.trim().length() > 0)) {
            audioViewHolder.sendTimeTextView.setText(sendTime);
        } else {
            audioViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }

        // 标题
        audioViewHolder.audioTitleTv.setText(entity.fileName);

        // 背景图片
        Glide.with(context).load(entity.picUrl).into(audioViewHolder.backGroundImg);
        // When a length is present, it follows the file name in the title.
        if (entity.length != null) {
            audioViewHolder.audioTitleTv.append(" " + context.getString(R.string.pubsub_video_content_length_tv, entity.length));
        }

        // 给播放按钮添加点击监听
        audioViewHolder.playBtnImg.setOnClickListener(new OnClickListener() {
            // A tap records a "Play_audio_pubsub" statistics event with the entity details before
            // starting playback.
            @Override
            public void onClick(View v) {
                String info = buildEventInfo(entity);
                StatService.onEvent(context, "Play_audio_pubsub", "播放服务号音频", 1, info, true);
                PubSubUtil.playMedia(entity, v, context);
            }
        });

        // 长按弹框
        audioViewHolder.playBtnImg.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("audio", entity, -1);
                return true;
            }
        });
        
        audioViewHolder.backGroundImg.setOnLongClickListener(new OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("audio", entity, -1);
                return true;
            }
        });
    }

    /**
     * @description 显示文档消息
     * @param convertView
     * @param entity pubsubMessageEntity
     * @return  View
     */
    private View viewDocument(View convertView, PubsubMessageEntity entity) {
        // Reuses the DocumentViewHolder when the recycled view carries one; otherwise a new layout
        // is inflated.
        if ((convertView != null) && (convertView.getTag() instanceof DocumentViewHolder)) {
            documentViewHolder = (DocumentViewHolder) convertView.getTag();
        } else {
            convertView = initDocumentViewHolder(convertView);
        }

        bindDataForDocumentViewHolder(entity);
        return convertView;
    }

    /**
     * @description 初始化DocumentViewHolder
     * @param convertView
     * @return  View
     */
    private View initDocumentViewHolder(View convertView) {
        documentViewHolder = new DocumentViewHolder();

        View view = mInflater.inflate(R.layout.pub_sub_chat_msg_item_document, null);
        documentViewHolder.headImage = (ImageView) view.findViewById(R.id.pub_sub_chat_userhead);
        documentViewHolder.sendTimeTextView = (TextView) view.findViewById(R.id.tv_sendtime);
        documentViewHolder.document_rl = (RelativeLayout) view.findViewById(R.id.pub_sub_chat_document_rl);
        documentViewHolder.iButton_file = (ImageButton) view.findViewById(R.id.pub_sub_chat_document_image_iv);
        documentViewHolder.documentNameView = (TextView) view.findViewById(R.id.pub_sub_chat_document_name_tv);
        documentViewHolder.iButton_marker = (ImageButton) view.findViewById(R.id.pub_sub_chat_media_unload_marker);
        documentViewHolder.progressBar = (ProgressBar) view.findViewById(R.id.pub_sub_chat_document_pb);
        documentViewHolder.pauseBtn = (ImageButton) view.findViewById(R.id.pub_sub_chat_document_image_iv_pause);
        documentViewHolder.playBtn = (ImageButton) view.findViewById(R.id.pub_sub_chat_document_image_iv_play);
        view.setTag(documentViewHolder);
        // The row, the clickable area and both progress buttons all carry the holder as their tag,
        // so a listener can find the holder of the row it fires in.
        documentViewHolder.document_rl.setTag(documentViewHolder);
        documentViewHolder.pauseBtn.setTag(documentViewHolder);
        documentViewHolder.playBtn.setTag(documentViewHolder);
        return view;
    }

    /**
     * @description 给文档Holder适配数据
     * @param entity pubsubMessageEntity
     */
    private void bindDataForDocumentViewHolder(final PubsubMessageEntity entity) {
        // The light and gray icon resources are picked from the file suffix; light marks an
        // available file and gray one that is still downloading or failed.
        final String suffix = entity.suffixName;
        final int lightPicRId = PubSubUtil.getLightPicResourceId(suffix);
        final int grayPicRId = PubSubUtil.getGrayPicResourceId(suffix);
        // Records which message this holder now shows. Observers compare it with their own
        // entity's msgId before drawing, so a recycled holder is left alone.
        documentViewHolder.msgId = entity.msgId;
        // 添加图片，加载圆角图片
        Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                .error(pubsubOptionsHeaderResId).into(documentViewHolder.headImage);
        documentViewHolder.iButton_file.setBackgroundResource(lightPicRId);

        // 发送时间
        String sendTime = entity.createTime;
        if ((sendTime != null) && (sendTime.trim().length() > 0)) {
            documentViewHolder.sendTimeTextView.setText(sendTime);
        } else {
            documentViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }
        final String docId = entity.docId;
        // The local path is the docId plus "." plus the suffix inside the document collection
        // folder; docId "42" with suffix "pdf" gives a file named "42.pdf".
        final String savePath = CollectionUtils.getPubsubFilePath(CollectionType.DOCUMENT, docId + "." + entity.suffixName);
        // A non-empty loadState hides the unread marker. Otherwise, if another list entry with the
        // same server message id is already marked, the marker is hidden and this entity is marked
        // "isReaded" too. Otherwise the marker shows.
        if (!TextUtils.isEmpty(entity.loadState)) { // 下载或者消息过来后设置为已读
            documentViewHolder.iButton_marker.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(entity.loadState) && isHasReadHistory(entity)) {
            documentViewHolder.iButton_marker.setVisibility(View.GONE);
            entity.loadState = "isReaded";
        } else { // 文档默认未读
            documentViewHolder.iButton_marker.setVisibility(View.VISIBLE);
        }

        // Progress widgets are reset before downloadDoumentUI runs, because a recycled holder may
        // still show another document's progress.
        documentViewHolder.progressBar.setVisibility(View.GONE);
        documentViewHolder.pauseBtn.setVisibility(View.GONE);
        documentViewHolder.playBtn.setVisibility(View.GONE);

        // Shows progress only for rows tracked in loadStateMap, and may re-attach the running
        // task's observer to this holder.
        downloadDoumentUI(entity, docId, savePath, lightPicRId, grayPicRId);

        // The click re-reads the holder from the clicked view, hides the marker and, on the first
        // open, saves the read state for every entry sharing the server message id. If a task for
        // this docId already runs but the row is not yet tracked, it only starts tracking and
        // refreshes; otherwise it opens or downloads and then tracks.
        documentViewHolder.document_rl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                documentViewHolder = (DocumentViewHolder) v.getTag();
                documentViewHolder.iButton_marker.setVisibility(View.GONE);

                if (TextUtils.isEmpty(entity.loadState)) {
                    PubSubUtil.saveSameMsgEntityReadStateToDatabase(chatMsgEntityList, PubSubUtil.getServerMsgId(entity), "isReaded", mMsgsHelper);
                }

                if (taskMap.containsKey(entity.docId) && !loadStateMap.containsKey(entity.msgId)) {
                    loadStateMap.put(entity.msgId, true);
                    notifyDataSetChanged();
                } else {
                    openOrDownloadDocumentFile(entity, docId, savePath, lightPicRId, grayPicRId);
                    loadStateMap.put(entity.msgId, true);
                }
            }
        });

        // Long press on the document area opens the "file" menu, which offers share and delete.
        documentViewHolder.document_rl.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("file", entity, -1);
                return true;
            }
        });

        documentViewHolder.documentNameView.setText(entity.fileName);
    }

    /**
     * @description 打开/下载 文档
     * @param entity
     * @param docId
     * @param savePath 保存路径
     * @param lightPicRId 高亮图标
     * @param grayPicRId 灰色图标
     */
    private void openOrDownloadDocumentFile(PubsubMessageEntity entity, String docId, String savePath, int lightPicRId, int grayPicRId) {

        // No stored downloader keeps the -100 value, which falls to the final branch and starts a
        // download.
        Downloader downloader = downloadManager.getDownloadByDocId(entity.docId);
        // -100: no download record; 0: downloading; 1: finished; 3: paused
        int downloadStatus = -100;
        if (downloader != null) {
            downloadStatus = downloader.getDownloadStatus();
        }

        // A finished download counts only if the file is still on disk; a deleted file falls
        // through to a new download. isCanOpenDoc keeps a second tap from issuing another open
        // request until mHandler receives a String message and clears the flag.
        if (new File(savePath).exists() && (downloadStatus == 1)) {
            String info = buildEventInfo(entity);
            StatService.onEvent(context, "Open_file_pubsub", "打开服务号文档", 1, info, true);

            if (!isCanOpenDoc) {
                isCanOpenDoc = true;
                PubSubUtil.checkIdeskIsLogin(mHandler, savePath);
            }

        } else if (downloadStatus == 0) {
            if (taskMap.containsKey(entity.docId)) {
                downloadManager.pause(taskMap.get(docId));
            }
        } else if (downloadStatus == 3) {
            MPDownloadDBHelper dbHelper = new MPDownloadDBHelper(context);
            MPEDMDownloadParams params = new MPEDMDownloadParams();
            params.setDocId(docId);
            params.setRequestType(0);
            params.setSavePath(savePath);
            params.setRequetsTokenUrl(PubSubConstants.getTokeUrl(context));
            int taskId = downloadManager.start(params);
            taskMap.put(docId, taskId);
            observedHolders.put(taskId, documentViewHolder);
            registerDownLoadObserver(entity, lightPicRId, grayPicRId, taskId);
            downloader.setDownloadStatus(0);
            dbHelper.updateDownloader(downloader);
        } else {
            // 打点统计下载动作
            String info = buildEventInfo(entity);
            StatService.onEvent(context, "Open_file_pubsub", "下载服务号文档", 1, info, true);
            LogTools.d(TAG, "add entity id: " + entity.msgId);
            loadFile(entity, documentViewHolder, lightPicRId, grayPicRId, docId, savePath);
        }
    }

    /**
     * @description 下载文档UI
     * @param entity pubsubMessageEntity
     * @param docId 文档Id
     * @param savePath 文档保存路径
     * @param lightPicRId 高亮图标Id
     * @param grayPicRId 灰色图标Id
     */
    private void downloadDoumentUI(PubsubMessageEntity entity, String docId, String savePath, int lightPicRId, int grayPicRId) {
        // Rows not tracked in loadStateMap keep the idle look set by the caller. For tracked rows
        // a missing downloader leaves status 0, so the row is drawn as downloading at 0 percent.
        if (loadStateMap.containsKey(entity.msgId) && loadStateMap.get(entity.msgId)) {
            Downloader downloader = downloadManager.getDownloadByDocId(docId);

            int downloadStatus = 0;
            if (downloader != null) {
                downloadStatus = downloader.getDownloadStatus();
            }
            documentViewHolder.iButton_marker.setVisibility(View.GONE);

            // Status 3 can only come from a non-null downloader, so the size reads below are
            // reached with an object.
            if (downloadStatus == 3) { // 暂停下载
                documentViewHolder.playBtn.setVisibility(View.VISIBLE);
                documentViewHolder.pauseBtn.setVisibility(View.GONE);

                // Percentage of bytes done, in long arithmetic because of 100L: 512 of 2048 gives
                // 512 * 100 / 2048 = 25. A file size of 0 or less gives 0 rather than a division
                // by zero.
                int progress = downloader.getFileSize() > 0 ? (int) (downloader.getCompleteSize() * 100L / downloader.getFileSize()) : 0;
                documentViewHolder.progressBar.setVisibility(View.VISIBLE);
                documentViewHolder.progressBar.setProgress(progress);

            } else if (new File(savePath).exists() && (downloadStatus == 1)) {// 下载成功
                documentViewHolder.iButton_file.setBackgroundResource(lightPicRId);
                documentViewHolder.playBtn.setVisibility(View.GONE);
                documentViewHolder.pauseBtn.setVisibility(View.GONE);
                documentViewHolder.progressBar.setVisibility(View.GONE);
            } else if (downloadStatus == 0) { // 下载一半
                documentViewHolder.playBtn.setVisibility(View.GONE);
                documentViewHolder.iButton_file.setBackgroundResource(grayPicRId);
                documentViewHolder.progressBar.setVisibility(View.VISIBLE);
                if (downloader != null) {
                    int progress = downloader.getFileSize() > 0 ? (int) (downloader.getCompleteSize() * 100L / downloader.getFileSize()) : 0;
                    documentViewHolder.progressBar.setProgress(progress);
                } else {
                    documentViewHolder.progressBar.setProgress(0);
                }

                // Re-render of a row whose download is in progress. loadFile starts no second task
                // while taskMap holds the docId; it only points the task's observer at this row's
                // holder.
                loadFile(entity, documentViewHolder, lightPicRId, grayPicRId, docId, savePath);
            }
        }
    }

    /**
     * @description 判断消息是否读过
     * @param entity pubsubMessageVO
     * @return  Boolen
     */
    private synchronized boolean isHasReadHistory(PubsubMessageEntity entity) {
        // Returns false for a null entity or an empty list. Otherwise it matches entries by server
        // message id, not by msgId, so duplicate entries of one server message share their read
        // state. It is synchronized on the adapter.
        if ((entity == null) || (chatMsgEntityList == null) || (chatMsgEntityList.size() < 1)) {
            return false;
        }

        String msgId = PubSubUtil.getServerMsgId(entity);
        for (PubsubMessageEntity pubMsg : chatMsgEntityList) {
            if (msgId.equals(PubSubUtil.getServerMsgId(pubMsg)) && !TextUtils.isEmpty(pubMsg.loadState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @description 刷新文档状态
     * @param entity pubsubMessageEntity
     */
    private void refreshDoucemetnState(PubsubMessageEntity entity) {
        if ((entity == null) || (chatMsgEntityList == null) || (chatMsgEntityList.size() < 1)) {
            return;
        }
        String msgId = PubSubUtil.getServerMsgId(entity);
        for (int i = 0; i < chatMsgEntityList.size(); i++) {
            PubsubMessageEntity pubMsg = chatMsgEntityList.get(i);
            // 遇到空消息就不再刷新文档状态了
            if (pubMsg == null) {
                return;
            }
            if (msgId.equals(PubSubUtil.getServerMsgId(pubMsg))) {
                pubMsg.loadState = "isReaded";
                chatMsgEntityList.set(i, pubMsg);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * @description 加载文档
     * @param entity pubsubMessageVO
     * @param viewHolder
     * @param lightPicRId 高亮图标Id
     * @param grayPicRId 灰色图标Id
     * @param docId 文档Id
     * @param savePath 文档保存路径
     */
    public void loadFile(final PubsubMessageEntity entity, final DocumentViewHolder viewHolder, final int lightPicRId, final int grayPicRId,
            final String docId, final String savePath) {

        // Nothing happens without both a token URL and a docId, so the row stays unchanged and no
        // task is started.
        String tokeUrl = PubSubConstants.getTokeUrl(context);
        if ((tokeUrl != null) && (docId != null)) {
            MPEDMDownloadParams params = new MPEDMDownloadParams();
            params.setDocId(docId);
            params.setRequestType(0);
            params.setSavePath(savePath);
            params.setRequetsTokenUrl(PubSubConstants.getTokeUrl(context));

            // Only one task per document id is started. A second call for the same docId, for
            // example after the row is rebound, reuses the stored task.
            if (!taskMap.containsKey(docId)) {
                int tempTaskId = downloadManager.start(params);
                taskMap.put(docId, tempTaskId);
            }

            int taskId = taskMap.get(docId);
            // put returns the previous holder for the task. Null means this task has no observer
            // yet, so exactly one is registered. For example, a first tap on document "42" starts
            // task 7, maps 7 to holder A and registers. After the row is rebound into holder B,
            // put returns A, no second observer is added, and progress is drawn into B.
            if (observedHolders.put(taskId, viewHolder) == null) {
                registerDownLoadObserver(entity, lightPicRId, grayPicRId, taskId);
            }
        }
    }

    /**
     * @description 注册下载监听
     * @param entity pubsubMessasgeEntity
     * @param lightPicRId 高亮图标Id
     * @param grayPicRId 灰色图标Id
     * @param taskId the task whose holder in observedHolders the observer draws into
     */
    public void registerDownLoadObserver(final PubsubMessageEntity entity, final int lightPicRId,
            final int grayPicRId, final int taskId) {

        // The observer captures the entity and both icon ids, but looks up its holder in
        // observedHolders on each callback, so it always draws into the holder that loadFile last
        // assigned.
        MPDownloadObserver observer = new MPDownloadObserver() {
            @Override
            public void onProgress(Downloader downloader, int progress) {
                super.onProgress(downloader, progress);
                // Progress is drawn only while the row is tracked in loadStateMap and into a
                // holder that still shows it. setMax(100) below makes progress a percentage.
                DocumentViewHolder holder = observedHolders.get(taskId);
                if (!loadStateMap.containsKey(entity.msgId) || !loadStateMap.get(entity.msgId)
                        || holder == null || !entity.msgId.equals(holder.msgId)) {
                    return;
                }
                holder.pauseBtn.setVisibility(View.VISIBLE);
                holder.playBtn.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setMax(100);
                holder.progressBar.setProgress(progress);
            }

            @Override
            public void onSuccess(Downloader downloader) {
                super.onSuccess(downloader);
                // The row is updated only if it is still tracked, the finished downloader is for
                // this entity's document, and the holder still shows it. The taskMap entry is
                // dropped either way, so a later tap can start a new task.
                DocumentViewHolder holder = observedHolders.remove(taskId);
                if (loadStateMap.containsKey(entity.msgId) && loadStateMap.get(entity.msgId) && downloader.getDocId().equals(entity.docId)) {
                    if (holder != null && entity.msgId.equals(holder.msgId)) {
                        holder.iButton_file.setBackgroundResource(lightPicRId);
                        holder.playBtn.setVisibility(View.GONE);
                        holder.pauseBtn.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    loadStateMap.remove(entity.msgId);
                }
                taskMap.remove(downloader.getDocId());
            }

            @Override
            public void onFailed(Downloader downloader, int errorCode, String errorMessage) {
                super.onFailed(downloader, errorCode, errorMessage);
                // Failure restores the gray icon, in a holder that still shows the row, and ends
                // tracking. Removing the taskMap entry lets a later tap start a new download.
                DocumentViewHolder holder = observedHolders.remove(taskId);
                if (loadStateMap.containsKey(entity.msgId) && loadStateMap.get(entity.msgId) && downloader.getDocId().equals(entity.docId)) {
                    if (holder != null && entity.msgId.equals(holder.msgId)) {
                        holder.iButton_file.setBackgroundResource(grayPicRId);
                        holder.playBtn.setVisibility(View.GONE);
                        holder.pauseBtn.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    loadStateMap.remove(entity.msgId);
                }
                taskMap.remove(downloader.getDocId());
            }

            // Pause and start events only run the base behaviour; the row changes only on
            // progress, success or failure.
            @Override
            public void onPause(Downloader downloader) {
                super.onPause(downloader);
            }

            @Override
            public void onStart(Downloader downloader) {
                super.onStart(downloader);
            }
        };

        // The manager delivers callbacks for this task id to the observer; registration and start
        // are separate steps in this class.
        downloadManager.registerDataSetObserver(taskId, observer);
    }

    /**
     * @description 显示图片扑面消息
     * @param convertView
     * @param entity pubsubMessageEntity
     * @param position
     * @return  View
     */
    private View viewImage(View convertView, final PubsubMessageEntity entity, final int position) {
        // Messages the current user sent use the right-hand layout with send state; all others use
        // the left-hand layout.
        if (Utils.isMeSend(entity.msgSender)) { // My send image
            if ((convertView != null) && (convertView.getTag() instanceof ImageToViewHolder)) {
                imageToViewHolder = (ImageToViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.pub_sub_chat_image_item_right, null);
                imageToViewHolder = new ImageToViewHolder();
                imageToViewHolder.sendTimeTextView = (TextView) convertView.findViewById(R.id.tv_sendtime);
                imageToViewHolder.ivContent = (ImageView) convertView.findViewById(R.id.chatcontent_iv_right);
                imageToViewHolder.headImage = (ImageView) convertView.findViewById(R.id.iv_userhead);
                imageToViewHolder.fialedImageView = (ImageView) convertView.findViewById(R.id.chat_msg_send_fail_iv);
                imageToViewHolder.sendingBar = (ProgressBar) convertView.findViewById(R.id.chat_msg_sending_bar);
                // The fail icon carries the sending bar as its tag, so its click can switch both
                // widgets without the adapter's holder field, which may by then belong to another
                // row.
                imageToViewHolder.fialedImageView.setTag(imageToViewHolder.sendingBar);
                convertView.setTag(imageToViewHolder);
            }
            // entity
            imageToViewHolder.entity = entity;
            bindImageToData(entity, position);
        } else { // Image is send from others
            if ((convertView != null) && (convertView.getTag() instanceof ImageFromViewHolder)) {
                imageFromViewHolder = (ImageFromViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.pub_sub_chat_image_item_left, null);
                imageFromViewHolder = new ImageFromViewHolder();
                imageFromViewHolder.sendTimeTextView = (TextView) convertView.findViewById(R.id.tv_sendtime);
                imageFromViewHolder.ivContent = (ImageView) convertView.findViewById(R.id.chatcontent_iv_left);
                imageFromViewHolder.headImage = (ImageView) convertView.findViewById(R.id.iv_userhead);
                convertView.setTag(imageFromViewHolder);
            }
            // Stored for the idle reload in inflatImageView, which has only the view to work with.
            imageFromViewHolder.entity = entity;
            bindImgeFromData(entity);
        }

        return convertView;

    }

    /**
     * @description 给图片Holder适配数据
     * @param formEntity pubsubMessageVO
     */
    private void bindImgeFromData(final PubsubMessageEntity formEntity) {

        // Long press opens the "image" menu, which offers share and delete.
        imageFromViewHolder.ivContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("image", formEntity, -1);
                return true;
            }
        });

        final String imageUrl = formEntity.picUrl;

        // A tap opens the full image activity with the picture URL; the URL is read from the
        // entity when the tap happens.
        imageFromViewHolder.ivContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageURLViewActivity.class);
                intent.putExtra("PUBSUB_DETAIL_IMAGE_URL", formEntity.picUrl);
                context.startActivity(intent);
            }
        });

        Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                .error(pubsubOptionsHeaderResId).into(imageFromViewHolder.headImage);

        // The content image loads only when the list is not scrolling and the URL is not blank;
        // skipped loads happen later in inflatImageView.
        if ((!isSrolling) && (imageUrl != null) && (imageUrl.trim().length() > 0)) {
            Glide.with(context).load(imageUrl).into(imageFromViewHolder.ivContent);
        }

        // Incoming images prefer entity.time and fall back to createTime only when time is null;
        // an empty time string hides the field.
        String sendTime = formEntity.time;
        if (sendTime == null) {
            sendTime = formEntity.createTime;
        }

        if ((sendTime != null) && (sendTime.trim().length() > 0)) {
            imageFromViewHolder.sendTimeTextView.setText(sendTime);
        } else {
            imageFromViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * @description 给ToImageViewHolder添加数据
     * @param itemEntity pubsubMessageEntity
     * @param position
     */
    private void bindImageToData(final PubsubMessageEntity itemEntity, final int position) {

        // 根据消息状态设置发送状态 GONE SHOW BAR
        if ((itemEntity.sendState != null) && "SENDING".equals(itemEntity.sendState)) {
            // The sending bar and fail icon follow sendState. A null or unknown state leaves
            // whatever visibility the recycled row already had.
            imageToViewHolder.sendingBar.setVisibility(View.VISIBLE);
            imageToViewHolder.fialedImageView.setVisibility(View.GONE);
        } else if ((itemEntity.sendState != null) && "FAIL".equals(itemEntity.sendState)) {
            imageToViewHolder.sendingBar.setVisibility(View.GONE);
            imageToViewHolder.fialedImageView.setVisibility(View.VISIBLE);
        } else if ((itemEntity.sendState != null) && "SUCCEED".equals(itemEntity.sendState)) {
            imageToViewHolder.sendingBar.setVisibility(View.GONE);
            imageToViewHolder.fialedImageView.setVisibility(View.GONE);
        }
        // Tapping the fail icon asks to resend this message; the dialog receives the bar stored in
        // the icon's tag.
        imageToViewHolder.fialedImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ImageView failImage = (ImageView) v;
                ProgressBar sendingProgressBar = (ProgressBar) failImage.getTag();
                createAlertDialog(sendingProgressBar, failImage, itemEntity.msgId, position);

            }
        });

        imageToViewHolder.ivContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("image", itemEntity, -1);
                return true;
            }
        });

        imageToViewHolder.ivContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageURLViewActivity.class);
                intent.putExtra("PUBSUB_DETAIL_IMAGE_URL", itemEntity.picUrl);
                context.startActivity(intent);
            }
        });

        // * Set send time
        final String sendTime = itemEntity.createTime;

        // An empty or blank createTime hides the field; non-history rows may have it shown again
        // by setMsgSendDate.
        if ((sendTime != null) && (sendTime.trim().length() > 0)) {
            imageToViewHolder.sendTimeTextView.setText(sendTime);
        } else {
            imageToViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }

        // Set head image
        Glide.with(context).load(selfHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(selfOptionsHeaderResId)
                .error(selfOptionsHeaderResId).into(imageToViewHolder.headImage);

        // Own images load only while the list is idle and with Glide's ALL disk cache strategy,
        // which caches both the source and the transformed result.
        if (!isSrolling) {
            final String imageUrl = itemEntity.picUrl;
            if ((imageUrl != null) && (imageUrl.trim().length() > 0)) {
                Glide.with(context).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageToViewHolder.ivContent);
            }
        }

    }

    /**
     * @description 显示文本消息
     * @param convertView
     * @param entity pubsubMessageEntity
     * @param position
     * @return View
     */
    private View viewText(View convertView, final PubsubMessageEntity entity, int position) {

        // Incoming text uses the left layout with the account's head; text the user sent uses the
        // right layout with send state and animated-face support.
        if (!Utils.isMeSend(entity.msgSender)) {
            if ((convertView != null) && (convertView.getTag() instanceof TextFromViewHolder)) {
                textFromViewHolder = (TextFromViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.pub_sub_chat_msg_item_left, null);
                textFromViewHolder = new TextFromViewHolder();
                textFromViewHolder.sendTimeTextView = (TextView) convertView.findViewById(R.id.tv_sendtime);
                textFromViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                textFromViewHolder.headImage = (ImageView) convertView.findViewById(R.id.iv_userhead);
                convertView.setTag(textFromViewHolder);
            }

            bindTextFromData(entity);

        } else {
            if ((convertView != null) && (convertView.getTag() instanceof TextToViewHolder)) {
                textToViewHolder = (TextToViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.pub_sub_chat_msg_item_right, null);
                textToViewHolder = new TextToViewHolder();
                textToViewHolder.sendTimeTextView = (TextView) convertView.findViewById(R.id.tv_sendtime);
                textToViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                textToViewHolder.ivAnimated = (ImageView) convertView.findViewById(R.id.iv_animated);
                textToViewHolder.headImage = (ImageView) convertView.findViewById(R.id.iv_userhead);
                textToViewHolder.fialedImageView = (ImageView) convertView.findViewById(R.id.chat_msg_send_fail_iv);
                textToViewHolder.sendingBar = (ProgressBar) convertView.findViewById(R.id.chat_msg_sending_bar);
                // Same tag arrangement as the image row: the fail icon's tag is its sending bar,
                // which the resend dialog turns back on.
                textToViewHolder.fialedImageView.setTag(textToViewHolder.sendingBar);
                convertView.setTag(textToViewHolder);
            }
            bindTextToData(entity, position);
        }
        return convertView;
    }

    /**
     * @description 发送给服务号的消息
     * @param entity 文本实体
     * @param position
     */
    private void bindTextToData(final PubsubMessageEntity entity, final int position) {
        // Maps sendState to the bar and fail icon exactly as for own images; other states leave
        // the recycled row's widgets untouched.
        if ((entity.sendState != null) && "SENDING".equals(entity.sendState)) {
            textToViewHolder.sendingBar.setVisibility(View.VISIBLE);
            textToViewHolder.fialedImageView.setVisibility(View.GONE);
        } else if ((entity.sendState != null) && "FAIL".equals(entity.sendState)) {
            textToViewHolder.sendingBar.setVisibility(View.GONE);
            textToViewHolder.fialedImageView.setVisibility(View.VISIBLE);
        } else if ((entity.sendState != null) && "SUCCEED".equals(entity.sendState)) {
            textToViewHolder.sendingBar.setVisibility(View.GONE);
            textToViewHolder.fialedImageView.setVisibility(View.GONE);
        }
        // Resend confirmation for this message, passing its position so the action can update that
        // row.
        textToViewHolder.fialedImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ImageView faileImage = (ImageView) v;
                ProgressBar progressBar = (ProgressBar) faileImage.getTag();
                createAlertDialog(progressBar, faileImage, entity.msgId, position);

            }
        });
        // Both the animated image and the text view open the "text" menu, whichever one is
        // visible.
        textToViewHolder.ivAnimated.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("text", entity, -1);
                return true;
            }
        });

        textToViewHolder.tvContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("text", entity, -1);
                return true;
            }
        });

        // 发送时间
        final String sendTime = entity.createTime;
        if ((sendTime != null) && (sendTime.trim().length() > 0)) {
            textToViewHolder.sendTimeTextView.setText(sendTime);
        } else {
            textToViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }
        // 消息内容
        String msg = entity.text;
        if ((msg != null) && (msg.trim().length() > 0)) {
            // When the whole text names an animated face, the text view is hidden and the face
            // drawable is shown at 70 by 70 pixels instead. Otherwise the text is shown with
            // emoticon codes turned into images.
            String name = FaceConversionUtil.getInstace().isAnimatedFace(entity.text);
            if (!TextUtils.isEmpty(name)) {
                int resource = FaceConversionUtil.getInstace().getExpressionResId(context, name);
                textToViewHolder.ivAnimated.setVisibility(View.VISIBLE);
                textToViewHolder.tvContent.setVisibility(View.GONE);
                Glide.with(context).load(resource).override(70, 70).into(textToViewHolder.ivAnimated);
            } else {
                SpannableString str = FaceConversionUtil.getInstace().getExpressionString(context, entity.text);
                textToViewHolder.ivAnimated.setVisibility(View.GONE);
                textToViewHolder.tvContent.setVisibility(View.VISIBLE);
                textToViewHolder.tvContent.setText(str);
            }
        } else {
            textToViewHolder.tvContent.setText("");
        }
        Glide.with(context).load(selfHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(selfOptionsHeaderResId).error(selfOptionsHeaderResId)
                .into(textToViewHolder.headImage);
    }

    private void bindTextFromData(final PubsubMessageEntity entity) {

        // An empty createTime falls back to entity.time. Otherwise everything up to and including
        // the first '-' is dropped: "ab-cd" shows "cd". Without a '-', indexOf returns -1 and
        // substring(0) keeps the whole string.
        String sendTime = entity.createTime;
        if (TextUtils.isEmpty(sendTime)) {
            sendTime = entity.time;
        } else {
            int index = sendTime.indexOf("-");
            sendTime = sendTime.substring(index + 1);
        }
        if ((!TextUtils.isEmpty(sendTime))) {
            textFromViewHolder.sendTimeTextView.setText(sendTime);

        } else {
            textFromViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }
        // 消息内容
        String msg = entity.text;
        // Non-blank text goes through the emoticon converter; blank or null text clears the view
        // so a recycled row shows nothing.
        if ((msg != null) && (msg.trim().length() > 0)) {
            textFromViewHolder.tvContent.setText(FaceConversionUtil.getInstace().getExpressionString(context, msg));
        } else {
            textFromViewHolder.tvContent.setText("");
        }
        textFromViewHolder.tvContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("text", entity, -1);
                return true;
            }
        });

        Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                .error(pubsubOptionsHeaderResId).into(textFromViewHolder.headImage);
    }

    /**
     * @description 显示合适的通知消息
     * @param hxBizCode 通知type
     * @param position 
     */
    private void setHxBizCodeText(String hxBizCode, int position) {
        // Works on the noticeViewHolder that viewNotice assigned just before. The account name
        // defaults to an empty string when pubsubEntity is null.
        if (noticeViewHolder != null) {
            String mNodeName = "";
            if (pubsubEntity != null) {
                mNodeName = pubsubEntity.getPubsubName();
            }
            String msg;
            // Four known event codes map to localized messages formatted with the account name;
            // any other code, including raw non-JSON text, is shown as it is.
            if ("BLACKLISTED".equals(hxBizCode)) {
                msg = String.format(context.getString(R.string.pub_sub_server_add_blacklist), mNodeName);
            } else if ("UNSUBSCRIBED".equals(hxBizCode)) {
                msg = String.format(context.getString(R.string.pub_sub_server_cancelled_follow), mNodeName);
            } else if ("SUBSCRIBED".equals(hxBizCode)) {
                msg = String.format(context.getString(R.string.pub_sub_server_follow), mNodeName);
            } else if ("MSGRECALL".equals(hxBizCode)) {
                msg = String.format(context.getString(R.string.pub_sub_server_recall), mNodeName);
            } else {
                msg = hxBizCode;
            }
            noticeViewHolder.tvNoticeText.setText(msg);

            // Only the notice in the list's last position passes its code to doGoneView, so
            // earlier notices in the history do not trigger it.
            if ((chatMsgEntityList.size() - 1) == position) {
                if (mdAction != null) {
                    mdAction.doGoneView(hxBizCode);
                }
            }
        }
    }

    /**
     * @description 显示新闻消息
     * @param convertView
     * @param entity pubsubMessageVO
     * @return View 新闻View
     */
    private View viewNews(View convertView, final PubsubMessageEntity entity) {

        List<News> newsList = entity.newsList;

        // More than one item uses the multi-news layout; exactly one uses the single layout. The
        // list must be non-null with at least one item, since the single branch reads item 0.
        if (newsList.size() > 1) {
            if ((convertView != null) && (convertView.getTag() instanceof NewsViewHolder)) {
                newsViewHolder = (NewsViewHolder) convertView.getTag();
                // A reused multi-news row is emptied first because bindMoreNewsData adds one child
                // view per item on every bind.
                newsViewHolder.group_view.removeAllViews();
            } else {
                convertView = mInflater.inflate(R.layout.pub_sub_chat_msg_item_many_middle_news, null);
                newsViewHolder = new NewsViewHolder();
                newsViewHolder.sendTimeTextView = (TextView) convertView.findViewById(R.id.many_news_middle_sendtime_tv);
                newsViewHolder.group_view = (LinearLayout) convertView.findViewById(R.id.many_middle_news_group_view);
                convertView.setTag(newsViewHolder);
            }
            newsViewHolder.entity = entity;
            bindMoreNewsData(newsList, entity);

        } else {
            final News news = newsList.get(0);

            if ((convertView != null) && (convertView.getTag() instanceof SingleNewsViewHolder)) {
                sNewsHolder = (SingleNewsViewHolder) convertView.getTag();
            } else {
                sNewsHolder = new SingleNewsViewHolder();
                convertView = mInflater.inflate(R.layout.pub_sub_chat_msg_item_single_middle_news, null);
                sNewsHolder.singleNewsBodyView = (LinearLayout) convertView.findViewById(R.id.single_news_content_display_layout);
                sNewsHolder.sendTimeTextView = (TextView) convertView.findViewById(R.id.single_news_middle_sendtime_tv);
                sNewsHolder.tv_createtime = (TextView) convertView.findViewById(R.id.chat_news_single_createtime_tv);
                sNewsHolder.title_tv = (TextView) convertView.findViewById(R.id.chat_news_single_title_tv);
                sNewsHolder.date_tv = (TextView) convertView.findViewById(R.id.chat_news_single_date_tv);
                sNewsHolder.imageView = (ImageView) convertView.findViewById(R.id.chat_news_single_imageview);
                sNewsHolder.conent_tv = (TextView) convertView.findViewById(R.id.chat_news_single_text);
                sNewsHolder.summary_tv = (TextView) convertView.findViewById(R.id.chat_news_single_summary_tv);
                convertView.setTag(sNewsHolder);
            }
            sNewsHolder.entity = entity;
            bindSingleNewsData(news, entity);
        }

        return convertView;
    }

    /**
     * @description 给SingleViewHolder适配数据
     * @param news 单个新闻视图
     * @param entity pubsubMessageVO
     */
    private void bindSingleNewsData(final News news, final PubsubMessageEntity entity) {
        // Long press opens the "single_news" menu, which offers share, email and delete, for item
        // 0.
        sNewsHolder.singleNewsBodyView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createMenuDialog("single_news", entity, 0);
                return true;
            }
        });

        sNewsHolder.singleNewsBodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null href makes the tap do nothing. A whitelisted href opens directly through
                // the host's proxy container; any other href opens the in-app news details screen.
                if (news.href != null) {
                    if (WhiteListDBHelper.getInstance().isVaild(news.href)) {

                        MDMUtils.openUrl(HostAppUtils.getProxyActivityContainerContext(context), news.href, true);
                    } else {
                        startNewsDetailsActivity(entity, news, 0);
                    }
                }
            }
        });

        // History rows show the creation time in their own field instead of the send-time header,
        // which the check below hides for them.
        if (entity.isHistory) {
            sNewsHolder.tv_createtime.setVisibility(View.VISIBLE);
            sNewsHolder.tv_createtime.setText(entity.createTime);
        }

        String sendTime = entity.createTime;
        if ((sendTime != null) && (sendTime.trim().length() > 0) && !entity.isHistory) {
            sNewsHolder.sendTimeTextView.setText(sendTime);
        } else {
            sNewsHolder.sendTimeTextView.setVisibility(View.GONE);
        }
        String imageUrl = news.newsPicUrl;
        String url = news.href;
        imageUrl = PubSubUtil.getDecodeNewsUrl(imageUrl);
        // Only a non-blank decoded URL takes the picture layout.
        if ((imageUrl != null) && (imageUrl.trim().length() > 0)) {
            sNewsHolder.imageView.setVisibility(View.VISIBLE);
            sNewsHolder.summary_tv.setVisibility(View.VISIBLE);
            sNewsHolder.conent_tv.setVisibility(View.GONE);
            if (!isSrolling) {
                Glide.with(context).load(imageUrl).into(sNewsHolder.imageView);
            }

            sNewsHolder.summary_tv.setText(news.description);
        } else {
            sNewsHolder.imageView.setVisibility(View.GONE);
            sNewsHolder.summary_tv.setVisibility(View.GONE);
            sNewsHolder.conent_tv.setVisibility(View.VISIBLE);

            // Text-only news allows five lines when href contains the task-service path checked
            // here, and three lines otherwise.
            if (!TextUtils.isEmpty(url) && url.contains("corp.example/m/Service/MEAPRESTServlet?service=hxtask")) {
                sNewsHolder.conent_tv.setMaxLines(5);
            } else {
                sNewsHolder.conent_tv.setMaxLines(3);
            }
            sNewsHolder.conent_tv.setText(news.description);
        }
        sNewsHolder.title_tv.setText(news.newsTitle);
        // History rows hide the date line because their creation time already shows in
        // tv_createtime.
        if (entity.isHistory) {
            sNewsHolder.date_tv.setVisibility(View.GONE);
        } else {
            sNewsHolder.date_tv.setText(entity.createTime);
        }
    }

    /**
     * @description 给NewsViewHolder适配数据
     * @param newsList 新闻实体
     * @param entity pubsubMessageVO
     */
    private void bindMoreNewsData(final List<News> newsList, final PubsubMessageEntity entity) {

        String sendTime = entity.createTime;
        // The send-time header shows only for non-history messages with a non-blank time.
        if ((sendTime != null) && (sendTime.trim().length() > 0) && !entity.isHistory) {
            newsViewHolder.sendTimeTextView.setText(sendTime);
        } else {
            newsViewHolder.sendTimeTextView.setVisibility(View.GONE);
        }

        // Children are added in list order, which loadImageForMoreNewsItem relies on when it maps
        // child index k back to news item k.
        final int size = newsList.size();
        for (int i = 0; i < size; i++) {
            final int index = i;
            final News news = newsList.get(i);
            String text = news.newsTitle;
            String imageUrl = news.newsPicUrl;
            imageUrl = PubSubUtil.getDecodeNewsUrl(imageUrl);

            final View middleNewItem;
            // Item 0 uses the large head layout; every later item uses the compact body layout.
            if (i == 0) {
                middleNewItem = mInflater.inflate(R.layout.pub_sub_item_for_chat_msg_many_news_headtitle, null);
                middleNewItem.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        newsViewHolder.group_view.setPressed(true);
                        createMenuDialog("news", entity, index);
                        return true;
                    }
                });

                TextView newsTimeTv = (TextView) middleNewItem.findViewById(R.id.chat_middle_news_head_time_tv);
                TextView textview = (TextView) middleNewItem.findViewById(R.id.chat_middle_news_head_tv);
                textview.setText(text);

                ImageView imageView = (ImageView) middleNewItem.findViewById(R.id.chat_middle_news_head_image);
                // The head image loads for any non-null URL, blank or not, and only while the list
                // is not scrolling.
                if (!isSrolling && (imageUrl != null)) {
                    Glide.with(context).load(imageUrl).into(imageView);
                }

                // History messages show their creation time inside the head item, since the group
                // header is hidden for them.
                if (entity.isHistory) {
                    newsTimeTv.setVisibility(View.VISIBLE);
                    newsTimeTv.setText(entity.createTime);
                }
            } else {
                middleNewItem = mInflater.inflate(R.layout.pub_sub_item_for_chat_msg_many_news_body, null);

                // Display divide line
                if (i == 1) {
                    middleNewItem.findViewById(R.id.divider).setVisibility(View.GONE);
                } else {
                    middleNewItem.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
                // Last view is display round cornerl
                if (i == size - 1) {
                    middleNewItem.setBackgroundResource(R.drawable.pub_sub_chat_news_middle_item_bottom_bg_selector);
                    middleNewItem.setPadding(Utils.dip2px(W3mApp.getInstance(), 12f), 0, Utils.dip2px(W3mApp.getInstance(), 12f), 0);
                }

                TextView textview = (TextView) middleNewItem.findViewById(R.id.chat_middle_news_body_tv);
                textview.setText(text);
                ImageView imageView = (ImageView) middleNewItem.findViewById(R.id.chat_middle_news_body_image);
                // Body images are circle-cropped. A blank URL hides the image view, but only when
                // not scrolling; during a scroll the view keeps its earlier state until the idle
                // reload.
                if (!isSrolling) {
                    if ((imageUrl != null) && (imageUrl.trim().length() > 0)) {
                        Glide.with(context).load(imageUrl).bitmapTransform(new CropCircleTransformation(glidePool)).into(imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }

            // Applies to every item, head included, and passes the item's index so the menu can
            // tell which article was pressed.
            middleNewItem.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    createMenuDialog("news", entity, index);
                    newsViewHolder.group_view.setPressed(true);
                    return true;
                }
            });
            // Same routing as the single-news tap: null href does nothing, a whitelisted one opens
            // directly, and others open details at this item's index.
            middleNewItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (news.href != null) {
                        if (WhiteListDBHelper.getInstance().isVaild(news.href)) {
                            MDMUtils.openUrl(HostAppUtils.getProxyActivityContainerContext(context), news.href, true);
                        } else {
                            startNewsDetailsActivity(entity, news, index);
                        }
                    }
                }
            });
            newsViewHolder.group_view.addView(middleNewItem);
        }
    }

    /**
     * @description 显示新闻详情
     * @param entity pubsubMessageVO
     * @param news
     * @param index 
     */
    private void startNewsDetailsActivity(PubsubMessageEntity entity, News news, int index) {
        Intent intent = new Intent(context, NewsDetailsActivity.class);
        intent.putExtra("pubMsg", entity);
        // The account is reloaded from the database before it is passed on, and the reloaded
        // object replaces the adapter's pubsubEntity field.
        if (pubsubEntity != null) {
            pubsubEntity = PubsubDBHelper.getInstance().findById(pubsubEntity.pubsubId);
        }

        intent.putExtra("pubsubVO", pubsubEntity);
        intent.putExtra("msgId", entity.msgId);
        intent.putExtra("url", news.href);
        intent.putExtra("news_title", news.newsTitle);
        intent.putExtra("isPubsubHistory", entity.isHistory);
        intent.putExtra("pubsubMoreNewsIndex", index);
        context.startActivity(intent);
    }

    /**
     * @description 显示消息重发alert
     * @param sendingBar 
     * @param fialedImageView
     * @param msgId 消息Id
     * @param position 
     */
    public void createAlertDialog(final ProgressBar sendingBar, final ImageView fialedImageView, final String msgId, final int position) {
        // Confirming shows the sending bar, hides the fail icon and asks mdAction to resend by
        // message id and position. Cancel leaves both widgets as they were.
        new AlertDialog.Builder(context).setIcon(null).setTitle(R.string.chat_resend_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendingBar.setVisibility(View.VISIBLE);
                fialedImageView.setVisibility(View.GONE);
                LogTools.i("### mesId that be resend  is###", msgId);
                mdAction.reSendMessage(msgId, position);
            }
        }).setNegativeButton(R.string.w3s_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * @description 转发新闻邮件
     * @param publicNoMsg PubsubMessageVO
     */
    private void sharePubNewsByEmail(PubsubMessageEntity publicNoMsg) {
        String serverData = "";
        String newsTitle = "";
        String msgId = "";
        String picLink = "";

        if (publicNoMsg != null) {
            serverData = publicNoMsg.serverData;
        }

        try {
            JSONObject jsonObject = new JSONObject(serverData);
            msgId = jsonObject.optString("MsgId");
            JSONObject itemObject = jsonObject.optJSONArray("Articles").optJSONObject(0).optJSONObject("item");
            newsTitle = itemObject.getString("Title");
            picLink = URLDecoder.decode(itemObject.optString("PicLink"), "utf-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(msgId)) {
            intent.putExtra("recallMsgId", Long.parseLong(msgId));
        }

        intent.setClass(context, TransmitActivity.class);

        intent.putExtra("is share by email", true);
        intent.putExtra("pub message url", picLink);
        intent.putExtra("pub message title", newsTitle);
        intent.putExtra("pub email message id", msgId);
        intent.putExtra("email share msg data", PubSubUtil.getNewsEmailData(serverData, 0));
        intent.putExtra("email share msg from", PubSubUtil.getPubNameForEmail(pubsubEntity));
        context.startActivity(intent);
    }

    /**
     * @description 弹出长按菜单（复制/转发/邮件/删除）
     * @param msgType 消息type
     * @param publicNoMsg PubsubMessageVO
     * @param index 
     */
    private void createMenuDialog(final String msgType, final PubsubMessageEntity publicNoMsg, final int index) {
        // History messages get no long-press menu at all.
        if (publicNoMsg.isHistory) {
            return;
        }

        String[] itemsTemp = dialogMenuMap.get(msgType);
        // Text that is a single animated face loses the copy option, leaving share and delete.
        if (msgType.equals("text")) {
            String name = FaceConversionUtil.getInstace().isAnimatedFace(publicNoMsg.text);
            if (!TextUtils.isEmpty(name)) {
                itemsTemp = new String[] { shared, delete };
            }
        }

        // The clicked index is resolved against this copy, which holds the same labels in the same
        // order as the array given to the dialog.
        final String[] items = itemsTemp.clone();

        final W3ContextMenuDialog dialog = new W3ContextMenuDialog(context);
        dialog.setItems(itemsTemp);
        dialog.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is found by label text, so the order of labels in a menu does not
                // matter.
                if (delete.equals(items[position])) {
                    mdAction.doDelete(publicNoMsg);
                } else if (copy.equals(items[position])) {
                    mdAction.doCopy(publicNoMsg.text);
                } else if (shared.equals(items[position])) {
                    // Sharing needs serverData as JSON; when it fails to parse, jsonObject stays
                    // null and the share step is skipped. The account's source data is attached
                    // first.
                    JSONObject jsonObject = null;
                    try {
                        // Put source
                        jsonObject = new JSONObject(publicNoMsg.serverData);
                        PubsubEntity vo = PubsubDBHelper.getInstance().findById(pubsubEntity.pubsubId);
                        PubSubUtil.setPubsubSrc(jsonObject, vo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Share facility
                    if (jsonObject != null) {
                        // Single news is shared from the stored message found by msgId, not from
                        // serverData.
                        if (msgType.equals("single_news")) {
                            shareNews(context, publicNoMsg.msgId, pubsubEntity.pubsubId);
                        } else if (msgType.equals("image") && Utils.isMeSend(publicNoMsg.msgSender)) { // ToImage
                            MsgEntity imageMsg = mMsgsHelper.queryMsgByPacketId(publicNoMsg.msgId);
                            if (imageMsg != null) {
                                try {
                                    JSONObject tempJson = new JSONObject(imageMsg.msgContent);
                                    if (tempJson.has("PicUrl")) {
                                        tempJson.remove("PicUrl");
                                    }
                                    imageMsg.msgContent = tempJson.toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PubSubUtil.share(context, imageMsg);
                            }
                        } else {
                            // All other types share serverData plus source info, with the
                            // statistics payload from getShareExtendData.
                            PubSubUtil.shared(context, msgType, jsonObject.toString(), getShareExtendData(index, publicNoMsg, msgType));
                        }
                    }
                } else if (email.equals(items[position])) {
                    // Email sharing builds its payload from the message and labels it with the
                    // account's name.
                    String data = PubSubUtil.getPubsubEmaiShareJson(publicNoMsg);
                    PubSubUtil.sharedEmail(context, data, PubSubUtil.getPubNameForEmail(pubsubEntity));
                }
                // The dialog closes after any item, including one that matches no label.
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * An empty msgId or a missing stored message shares nothing, and any exception while building
     * the share ends the method silently.
     */
    private void shareNews(Context context, String msgId, String pubsubId) {
        if (!TextUtils.isEmpty(msgId)) {
            MsgEntity msgEntity = MsgDbHelper.getInstance().queryMsgByPacketId(msgId);
            if (msgEntity != null) {
                try {
                    JSONObject jsonObject = new JSONObject(msgEntity.msgContent);
                    PubsubEntity vo = PubsubDBHelper.getInstance().findById(pubsubId);
                    PubSubUtil.setPubsubSrc(jsonObject, vo);
                    PubSubUtil.shared(context, "single_news", jsonObject.toString(), null);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * @description 获取分享扩展信息
     * @param itemIndex 新闻index
     * @param publicNoMsg PubsubMessageVO
     * @param msgType 
     * @return String MsgType:新闻type，Title：新闻标题，nodeId：服务号Id，MsgId：新闻唯一标识
     */
    private String getShareExtendData(int itemIndex, PubsubMessageEntity publicNoMsg, String msgType) {
        // The title depends on the type: file, video and audio use the file name, image uses the
        // picture URL, text uses the text, and single news uses the title of item itemIndex. Other
        // types and negative indexes leave it null.
        if (null == publicNoMsg) {
            return null;
        }

        String title = null;
        if ("file".equals(msgType) || "video".equals(msgType)
                || "audio".equals(msgType)) {
            title = publicNoMsg.fileName;
        } else if ("image".equals(msgType)) {
            title = publicNoMsg.picUrl;
        } else if ("text".equals(msgType)) {
            title = publicNoMsg.text;
        } else if ("single_news".equals(msgType) && (itemIndex >= 0)) {
            News news = publicNoMsg.newsList.get(itemIndex);
            if (news != null) {
                title = news.newsTitle;
            }
        }

        String serverData = publicNoMsg.serverData;
        /*
         * 扩展信息格式：{ "lable":"服务号长按分享", "eventId": "share_pubsub", "extendData": { "nodeId":"<nodeId>", "MsgId" :"<MsgId>", "MsgType":"text", "Title":"<Title>" } }
         */
        JSONObject extJson = new JSONObject();
        // MsgId is added only when serverData is non-empty; a non-JSON serverData throws here, is
        // logged, and the result keeps only what was added before.
        try {
            extJson.put("lable", "服务号长按分享");
            extJson.put("eventId", "share_pubsub");
            JSONObject extObj = new JSONObject();
            if (!TextUtils.isEmpty(serverData)) {
                JSONObject serverDataJson = new JSONObject(serverData);
                String MsgId = serverDataJson.optString("MsgId");
                extObj.put("MsgId", MsgId);
            }
            if (pubsubEntity != null) {
                extObj.put("nodeId", pubsubEntity.pubsubId);
            }

            extObj.put("MsgType", msgType);
            extObj.put("Title", title);

            extJson.put("extendData", extObj);

        } catch (JSONException e) {
            LogTools.e(e.getMessage());
        }
        return extJson.toString();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView viewList, int scrollState)

    {
        // Fling and touch scrolling only raise the flag. On idle, the flag stays raised while each
        // visible child reloads its images, then it is cleared.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
                isSrolling = true;
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                isSrolling = true;
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                int count = viewList.getChildCount();
                LogTools.d(TAG, "count : " + count);
                for (int i = 0; i < count; i++) {
                    inflatImageView(viewList.getChildAt(i));
                }
                isSrolling = false;
                break;
            default:
                break;
        }

    }

    /**
     * Head images reload only when their URL starts with "http:", so a URL starting with "https:"
     * does not match. Image rows reload through the entity stored on the holder, and news rows
     * reload their pictures. The method is synchronized on the adapter.
     */
    private synchronized void inflatImageView(View view) {
        if (view != null) {
            LogTools.d("inflatImageView", "inflatImageView   :" + view.getId());

            if ((view.getTag() instanceof TextToViewHolder) && (selfHeadUrl != null) && selfHeadUrl.startsWith("http:")) {
                TextToViewHolder textToViewHolder = (TextToViewHolder) view.getTag();
                Glide.with(context).load(selfHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(selfOptionsHeaderResId).error(selfOptionsHeaderResId)
                        .into(textToViewHolder.headImage);
            } else if ((view.getTag() instanceof TextFromViewHolder) && (publicNoHeadUrl != null) && publicNoHeadUrl.startsWith("http:")) {
                TextFromViewHolder textViewHolder = (TextFromViewHolder) view.getTag();
                Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                        .error(pubsubOptionsHeaderResId).into(textViewHolder.headImage);
            } else if ((view.getTag() instanceof VideoViewHolder) && (publicNoHeadUrl != null) && publicNoHeadUrl.startsWith("http:")) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) view.getTag();
                Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                        .error(pubsubOptionsHeaderResId).into(videoViewHolder.headerImg);
            } else if ((view.getTag() instanceof AudioViewHolder) && (publicNoHeadUrl != null) && publicNoHeadUrl.startsWith("http:")) {
                AudioViewHolder audioViewHolder = (AudioViewHolder) view.getTag();
                Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                        .error(pubsubOptionsHeaderResId).into(audioViewHolder.headerImg);
            } else if ((view.getTag() instanceof DocumentViewHolder) && (publicNoHeadUrl != null) && publicNoHeadUrl.startsWith("http:")) {
                DocumentViewHolder documentViewHolder = (DocumentViewHolder) view.getTag();
                Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                        .error(pubsubOptionsHeaderResId).into(documentViewHolder.headImage);
            } else if (view.getTag() instanceof ImageFromViewHolder) {// IMAGE MSG FROM
                ImageFromViewHolder tempImageViewHolder = (ImageFromViewHolder) view.getTag();
                PubsubMessageEntity entity = tempImageViewHolder.entity;
                loadImageFromItem(tempImageViewHolder, entity);
            } else if (view.getTag() instanceof ImageToViewHolder) { // IMAGE MSG TO
                ImageToViewHolder tempImageViewHolder = (ImageToViewHolder) view.getTag();
                PubsubMessageEntity entity = tempImageViewHolder.entity;
                loadImageToItem(tempImageViewHolder, entity);
            } else if (view.getTag() instanceof NewsViewHolder) {
                loadImageForMoreNewsItem(view);
            } else if (view.getTag() instanceof SingleNewsViewHolder) {// SINGLE_NEWSVIEW
                SingleNewsViewHolder sNewsHolder = (SingleNewsViewHolder) view.getTag();
                PubsubMessageEntity entity = sNewsHolder.entity;

                // Only the first news item matters for the single layout; a blank decoded URL
                // hides the picture.
                List<News> newsList = entity.newsList;
                if (newsList != null) {
                    News news = newsList.get(0);
                    String imageUrl = news.newsPicUrl;
                    imageUrl = PubSubUtil.getDecodeNewsUrl(imageUrl);
                    if ((imageUrl != null) && (imageUrl.trim().length() > 0)) {
                        Glide.with(context).load(imageUrl).into(sNewsHolder.imageView);
                    } else {
                        sNewsHolder.imageView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     *  更多新闻Item
     * @param view
     */
    private void loadImageForMoreNewsItem(View view) {
        // Child k of the group view belongs to news item k, as bindMoreNewsData adds them. A
        // missing child is skipped, and a null URL hides its image while a blank one still loads
        // with the placeholder.
        NewsViewHolder newDisplayViewHolder = (NewsViewHolder) view.getTag();
        PubsubMessageEntity entity = newDisplayViewHolder.entity;
        List<News> newsList = entity.newsList;
        LinearLayout linearLayout = newDisplayViewHolder.group_view;
        if (newsList != null) {
            int size = newsList.size();
            for (int k = 0; k < size; k++) {
                News news = newsList.get(k);

                String imageUrl = news.newsPicUrl;
                imageUrl = PubSubUtil.getDecodeNewsUrl(imageUrl);

                View newItemView = linearLayout.getChildAt(k);
                if (newItemView != null) {
                    switch (k) {
                        case 0:// head news item
                            ImageView headImageView = (ImageView) newItemView.findViewById(R.id.chat_middle_news_head_image);
                            if (imageUrl != null) {
                                Glide.with(context).load(imageUrl).placeholder(pubsubOptionsHeaderResId).error(pubsubOptionsHeaderResId).into(headImageView);
                            } else {
                                headImageView.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            ImageView bodyImageView = (ImageView) newItemView.findViewById(R.id.chat_middle_news_body_image);
                            if (imageUrl != null) {
                                Glide.with(context).load(imageUrl).placeholder(pubsubOptionsHeaderResId).error(pubsubOptionsHeaderResId).into(bodyImageView);
                            } else {
                                bodyImageView.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * 获取pubsubFrom ImageViewHolder数据
     * @param tempImageViewHolder 
     * @param entity pubsubMessageVO
     */
    private void loadImageFromItem(ImageFromViewHolder tempImageViewHolder, final PubsubMessageEntity entity) {
        if (tempImageViewHolder != null) {
            String imageUrl = entity.picUrl;
            // Chooses the self or account head by sender, then loads the content image for any
            // non-blank URL without the scroll check, since it only runs on idle.
            if (Utils.isMeSend(entity.msgSender)) { // ToView

                if ((selfHeadUrl != null) && selfHeadUrl.startsWith("http:")) {// HeadImage 判断
                    Glide.with(context).load(selfHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(selfOptionsHeaderResId)
                            .error(selfOptionsHeaderResId).into(tempImageViewHolder.headImage);
                }

                if ((imageUrl != null) && (imageUrl.trim().length() > 0)) { // ImageContent判断
                    Glide.with(context).load(imageUrl).into(tempImageViewHolder.ivContent);
                }

            } else { // FromView

                if ((publicNoHeadUrl != null) && publicNoHeadUrl.startsWith("http:")) {
                    Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                            .error(pubsubOptionsHeaderResId).into(tempImageViewHolder.headImage);
                }

                if ((imageUrl != null) && (imageUrl.trim().length() > 0)) {
                    Glide.with(context).load(imageUrl).into(tempImageViewHolder.ivContent);
                }
            }

        }
    }

    /**
     * 获取pubsubTo ImageViewHolder数据
     * @param tempImageViewHolder
     * @param entity
     */
    private void loadImageToItem(ImageToViewHolder tempImageViewHolder, PubsubMessageEntity entity) {
        if (tempImageViewHolder != null) {
            String imageUrl = entity.picUrl;
            // Same as loadImageFromItem, except that own images keep the ALL disk cache strategy
            // used when the row was first bound.
            if (Utils.isMeSend(entity.msgSender)) { // ToView

                if ((selfHeadUrl != null) && selfHeadUrl.startsWith("http:")) {// HeadImage 判断
                    Glide.with(context).load(selfHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(selfOptionsHeaderResId)
                            .error(selfOptionsHeaderResId).into(tempImageViewHolder.headImage);
                }

                if ((imageUrl != null) && (imageUrl.trim().length() > 0)) { // ImageContent判断
                    Glide.with(context).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(tempImageViewHolder.ivContent);
                }

            } else { // fromView

                if ((publicNoHeadUrl != null) && publicNoHeadUrl.startsWith("http:")) {
                    Glide.with(context).load(publicNoHeadUrl).bitmapTransform(new CropCircleTransformation(glidePool)).placeholder(pubsubOptionsHeaderResId)
                            .error(pubsubOptionsHeaderResId).into(tempImageViewHolder.headImage);
                }

                if ((imageUrl != null) && (imageUrl.trim().length() > 0)) { // Image Content 判断
                    Glide.with(context).load(imageUrl).into(tempImageViewHolder.ivContent);
                }
            }
        }
    }

    /**
     * Glide's bitmap pool, fetched in both constructors and used by every CropCircleTransformation
     * the adapter creates.
     */
    private BitmapPool glidePool;

    /**
     * Keeps the bound entity so that an idle reload can find the news list behind the row's child
     * views.
     */
    private class NewsViewHolder extends BaseViewHolder {
        public LinearLayout group_view;
        public PubsubMessageEntity entity;
    }

    private class SingleNewsViewHolder extends BaseViewHolder {
        public LinearLayout singleNewsBodyView;
        public TextView title_tv;
        public TextView date_tv;
        public ImageView imageView;
        public TextView conent_tv;
        public TextView summary_tv;
        public PubsubMessageEntity entity;
        public TextView tv_createtime;
    }

    private class TextFromViewHolder extends BaseViewHolder {
        public TextView tvContent;
        public ImageView headImage;
    }

    private class TextToViewHolder extends BaseViewHolder {
        public TextView tvContent;
        public ImageView headImage;
        public ImageView fialedImageView;
        public ProgressBar sendingBar;
        public ImageView ivAnimated;
    }

    private class NoticeViewHolder extends BaseViewHolder {
        public TextView tvNoticeText;
    }

    private class ImageToViewHolder extends BaseViewHolder {
        public ImageView ivContent;
        public ImageView headImage;
        public ImageView fialedImageView;
        public ProgressBar sendingBar;
        public PubsubMessageEntity entity;

    }

    private class ImageFromViewHolder extends BaseViewHolder {
        public ImageView ivContent;
        public ImageView headImage;
        public PubsubMessageEntity entity;
    }

    private class VideoViewHolder extends BaseViewHolder {
        public ImageView headerImg;

        public TextView videoTitleTv;

        public ImageView backGroundImg;

        public ImageView playBtnImg;

        public TextView videoLength;
    }

    private class AudioViewHolder extends BaseViewHolder {
        public ImageView headerImg;

        public TextView audioTitleTv;

        public ImageView backGroundImg;

        public ImageView playBtnImg;
    }

    private class DocumentViewHolder extends BaseViewHolder {
        public ImageView headImage;

        public TextView documentNameView;

        public RelativeLayout document_rl;

        public ImageButton iButton_file;

        public ImageButton iButton_marker;

        public ProgressBar progressBar;
        public ImageButton pauseBtn;

        public ImageButton playBtn;

        /** The message whose document this holder shows now. */
        public String msgId;

    }

    /**
     * Every holder type extends this so that setMsgSendDate can set the send-time field without
     * knowing the row's type.
     */
    private class BaseViewHolder {
        public TextView sendTimeTextView;
    }


    /**
     * True from the moment an open request is sent until mHandler receives a String message, so
     * repeated taps send one request.
     */
    private boolean isCanOpenDoc;

    // what 0: open the downloaded document, what 1: show the open failure toast
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            final Object object = msg.obj;
            // Only String payloads, the document path, are acted on; any other payload leaves
            // isCanOpenDoc set.
            if((object instanceof String)) {
                switch (what) {
                    case 0:
                        PubSubUtil.openDocFromLocal(context, String.valueOf(object));
                        break;

                    case 1:
                        Toast.makeText(W3mApp.getInstance(), R.string.mjet_document_open_file_failure, Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }

                // Cleared after either outcome so the next tap on a finished document can open it
                // again.
                isCanOpenDoc = false;
            }

        };
    };
    
    /**
     * Builds the statistics payload from the account id and the message's type, file name and
     * msgId. pubsubEntity must be set, since only JSONException is caught.
     */
    private String buildEventInfo(PubsubMessageEntity entity) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("nodeID", pubsubEntity.pubsubId);
            jsonObj.put("MsgType", entity.msgType);
            jsonObj.put("Title", entity.fileName);
            jsonObj.put("MsgId", entity.msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();

    }

    private void setMsgSendDate(PubsubMessageEntity msg, BaseViewHolder holder, int position) {
        if ((msg == null) && (holder == null)) {
            return;
        }
        // Hidden by default. The gap rule below then decides whether this row shows a time at all.
        holder.sendTimeTextView.setVisibility(View.GONE);
        long time = msg.getCreateTimeByJson();
        String language = Commons.getLanguage();
        // Compares each row with the one above it: with the previous row at 1,000,000 ms, a time
        // of 1,299,999 stays hidden and 1,300,000 shows. The format depends on whether the app
        // language is "zh".
        if (position > 0) {
            PubsubMessageEntity preMsg = chatMsgEntityList.get(position - 1);
            // show the time only when at least five minutes passed since the previous message
            if ((time - preMsg.getCreateTimeByJson()) >= 300000L) {
                holder.sendTimeTextView.setVisibility(View.VISIBLE);
                if ("zh".equalsIgnoreCase(language)) {
                    holder.sendTimeTextView.setText(Utils.getFormatTime("MM月dd日  HH:mm", time));
                } else {
                    holder.sendTimeTextView.setText(Utils.getFormatTime("MM-dd HH:mm", time));
                }
            }
        } else if (position == 0) {
            // The first row always shows its time, since it has no earlier row to compare with.
            holder.sendTimeTextView.setVisibility(View.VISIBLE);
            if ("zh".equalsIgnoreCase(language)) {
                holder.sendTimeTextView.setText(Utils.getFormatTime("MM月dd日  HH:mm", time));
            } else {
                holder.sendTimeTextView.setText(Utils.getFormatTime("MM-dd HH:mm", time));
            }
        }
    }

}
