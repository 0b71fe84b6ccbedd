/*
 * Holds shared constants for the subscription-account chat feature: message content-type names,
 * chat command keywords beginning with "#hx_", intent extra keys and broadcast action names,
 * comment-service URL fragments, usage-statistics event identifiers and handler message codes. The
 * single method, getTokeUrl, builds the image token service address from whatever
 * MPUtils.getProxy() returns at call time. Nothing here holds mutable state, so any thread can
 * read the values.
 */
package com.huawei.it.w3m.im.subscription.common;

import android.content.Context;

import com.huawei.w3.mobile.core.utility.MPUtils;

/**
 * <p> 功能描述:订阅号业务Constants类</p> 
 */
public class PubSubConstants {
    /**
     * MIME type for plain text; the value of DEST_CONTENT_TYPE is the same text as the
     * destContentType parameter name in ChatBottomBarListener.sendMessage.
     */
    public final static String TEXT_PLAIN = "text/plain";
    public final static String DEST_CONTENT_TYPE = "destContentType";

    /**
     * Exact text values of message types; ARTICLES alone begins with a capital letter, and the
     * customer-service types carry a cc_ prefix.
     */
    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    public static final String FILE = "file";
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String NEWS = "news";
    public static final String RECALL = "recall";
    public static final String ARTICLES = "Articles";
    public static final String CCTEXT = "cc_text";
    public static final String CCIMAGE = "cc_image";
    public static final String SRV_CC = "SRV_CC";
    /**
     * Command keywords that all start with "#hx_"; names such as COMMOND_KEY_SENDCOMMAND and
     * COMMAND_KEY_CAllCC_PERSION are used as they stand, and renaming them changes every
     * reference.
     */
    public final static String COMMAND_KEY_CALLCC = "#hx_callCC";
    public final static String COMMAND_KEY_CAllCC_PERSION = "#hx_callCCPersion";
    public final static String COMMAND_KEY_CALLOUTCC = "#hx_callOutCC";
    public final static String COMMAND_KEY_CALLOUTCC_FOR_QUEUE = "#hx_exit_wait";
    public final static String COMMAND_KEY_QUEUEUP = "#hx_wait_query";
    public final static String COMMAND_KEY_GETCALLNAMES = "#hx_getCallNames";
    public final static String COMMOND_KEY_SENDCOMMAND = "#hx_input";
    public final static String COMMOND_KEY_CLICKMENU = "#hx_clickMenu";
    
    /**
     * The enum constant names are the extensions from the comment without the dot, so name()
     * yields for example "docx".
     */
    public enum SUFFIX {
        //.txt,.doc,.docx,.xls,.xlsx,.pptx,.ppt
        txt, doc, docx, xls, xlsx, pptx, ppt;
    }
    public static final String INITIAL_PARAM_NAME = "W3SPubsubVO";
    public static final String PUBSUB_NODE_ID = "PUBSUB_NODE_ID";
    public static final String PUBSUB_INFO="pubsubInfo";
    public static final String PUBSUB_INFO_SRC="src";
    
    /**
     * pub的遗言对象(SMACK-JSONOBJECT) key
     */
    public final static String PUBSUB_OBJECT_VALUE="PUBSUB_OBJECT_VALUE";
    
    public final static String SINGLE_NEWS="single_news";
    
    public static final String IS_PUBSUB_HISTORY = "isPubsubHistory";
    
    // 供recommendServiceNO使用
    public static final String PUBSUB_RECOMMEND_MESSAGE_TYPE = "recommendServiceNO";// 用于区分推荐信息
    public static final String KEY_PUBSUB_RECOMMEND_MESSAGE_TYPE = "eventType";
    public static final String KEY_PUBSUB_RECOMMEND_MESSAGE_CONTENT = "content";
    public static final String READ_MARKER = "isReaded";
    public static final String CLEAR_PUBSUB_MESSAGE_ACTION = "com.huawei.w3.clear_pubsub_message.action";
    public static final String IS_NOT_FROM_LOCAL_MSG = "isNotFromLocalMsg";
    
    /**
     * 正式
     */
    public final static String RELEASE_URL_PARAM = "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&";

    /**
     * SIT(测试)
     */
    public final static String SIT_URL_PARAM = "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&";

    /**
     * UAT(灰度)
     */
    public final static String UAT_URL_PARAM = "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&";
    
       
    /**
     * Key for a news index extra; the paired default of -1 lies outside every valid list position,
     * since positions start at 0.
     */
    public static final String PUBSUB_MORE_NEWS_INDEX = "pubsubMoreNewsIndex";
    public static final int PUBSUB_MORE_NEWS_DEFAULT_INDEX = -1;
    
    /**
     * Relative path for comment requests; SEARCH_COMMENTS_SIZE holds the count ten as text rather
     * than as an int.
     */
    public final static String GET_COMMENTS_PARAM = "rest/comments/";
    public static final String FUNCTIONNAME_INSERTHEADER = "insertToListViewHeader";
    public static final String FUNCTIONNAME_INSERTFOOTER = "insertToListViewFooter";
    public static final String FUNCTIONNAME_RELOADDATA = "reloadListViewData";
    public static final String SEARCH_COMMENTS_SIZE = "10";
    public static final String IS_FIRST_TIME_SEARCH_COMMENTS = "isFirstTimeSearchComments";
    public static final String IS_ADD_COMMENT_SUCCESS = "isAddCommentSuccess";
    public static final String PUBSUB_DETAIL_IMAGE_URL = "PUBSUB_DETAIL_IMAGE_URL";
    
    //接受取消订阅成功广播
    public static final String UNSUBSCRIBED_MESSAGE_ACTION = "com.huawei.w3.unsubscribed_message.action";
    
    //接受撤回成功广播
    public static final String ONLINE_RECALL_HISTORY_ACTION = "com.huawei.online.recall.history_action";
    
    /**
     * Result code texts for the subscribe, message recall and unsubscribe operations, all in upper
     * case like the blacklist code below.
     */
    public static final String PUB_SERVER_OPERATE_SUBSCRIBE_CODE = "SUBSCRIBED";
    
    public static final String PUB_SERVER_OPERATE_RECALL_SUBSCRIBE_CODE = "MSGRECALL";
    
    public static final String PUB_SERVER_OPERATE_DELET_SUBSCRIBE_CODE = "UNSUBSCRIBED";
    
    //服务号添加黑名单操作返回码
    public static final String PUB_SERVER_OPERATE_BLACKLIST_CODE = "BLACKLISTED";
    
    public static final String BUSINESS = "business";
    public static final String NOTICE = "NOTICE";
    
    /**
     * Event identifiers for usage statistics, one for each tracked action, such as opening the
     * chat list, playing media, opening a file, sharing or scanning a code.
     */
    public static final String CENSUS_EVENT_ID_MSG_LIST = "message_pubsub_chat";
    public static final String CENSUS_EVENT_ID_PUB_DETAIL = "pubsub_Detail_chat";
    public static final String CENSUS_EVENT_ID_PUB_PLAY_VIDEO = "Play_video_pubsub";
    public static final String CENSUS_EVENT_ID_PUB_PLAY_AUDIO = "Play_audio_pubsub";
    public static final String CENSUS_EVENT_ID_PUB_OPEN_FILE = "Open_file_pubsub";
    public static final String CENSUS_EVENT_ID_PUBSUB_LIST = "follow_list_pubsub_chat";
    public static final String CENSUS_EVENT_ID_PUB_LONGCLICK_SHARE = "share_pubsub";
    public static final String CENSUS_EVENT_ID_TWODIMENSTION = "message_scan_pubsub";
    public static final String CENSUS_EVENT_ID_PAGE_START = "page_start";
    public static final String CENSUS_EVENT_ID_PAGE_END = "page_end";
    public static final String CENSUS_EVENT_ID_NEWS_DETAIL_SHARE = "share_news_detail";
    public static final String CENSUS_EVENT_ID_NEWS_DETAIL_COLLECTION = "favorate_news_detail";
    
    public static final String PUB_DETAILS_GOTO_QRCODE_INTENT_KEY = "pub_qr_codes_data";
    /**
     * Handler message codes 5 and 6 for subscribe and cancel-subscribe; they must stay distinct so
     * that a handler can tell the two apart.
     */
    public static final int PUB_SUB_HANDLER_WHAT =5;
    public static final int PUB_CANCEL_SUB_HANDLER_WHAT =6;
    
    public static final String CENSUS_PUB_CHAT_PARAM_TAG = "into_pub_chat_param_tag";
    
    public static final String RECALL_COLLTION_REFRESH_ACTION = "com.huawei.recall.colltion_refresh_action";
    
    public static final String IS_INDONESIA_CHANNEL = "IS_INDONESIA_CHANNEL";
    
	/*
	 * @Description: 订阅号获取图片令牌需要的地址
	 */
	public static String getTokeUrl(Context context) {
		// The result is the proxy prefix from MPUtils.getProxy() followed by the fixed servlet
		// path and query, so it follows any change to the proxy between calls.
		return MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mchatToken&soainfo";
	}

}
