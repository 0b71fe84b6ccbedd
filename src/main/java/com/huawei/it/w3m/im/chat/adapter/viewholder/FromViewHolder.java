/*
 * Binds an incoming chat row. The message's msgType selects at most one ViewStub inside the row
 * view to inflate, and a matching init method then looks up the views that the inflated layout
 * adds and stores them in the inherited fields. An unrecognised type inflates nothing and leaves
 * every field null except the three base lookups. Once inflated, a stub is replaced by its layout,
 * so if the row view lacks the expected stub (for example because it was already inflated),
 * findViewById returns null and inflate() throws a NullPointerException. Several message types
 * share one layout or one init method.
 */
package com.huawei.it.w3m.im.chat.adapter.viewholder;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

public class FromViewHolder extends BaseViewHolder {

    public FromViewHolder(View view, MsgEntity msg) {
        super(view, msg);
    }

    @Override
    protected void initViewByMsg(View view, MsgEntity msg) {
        // The branches compare msgType with exact, case-sensitive equals, except for NOTICE
        // further down.
        String msgType = msg.msgType;
        // Business messages get their own layout and the two-title binding in initBusinessFrom.
        if (MessageType.BUSINESS_COMMON.getValue().equals(msgType)) {
            ViewStub businessCommonFrom = (ViewStub) view.findViewById(R.id.business_common_from);
            businessCommonFrom.inflate();
            initBusinessFrom(view);
        } else if ("instantshare".equals(msgType)) {
            ViewStub wThreePhotoFrom = (ViewStub) view.findViewById(R.id.w3_photo_from);
            wThreePhotoFrom.inflate();
            initCardFrom(view);
        } else if (MessageType.TEXT_PLAIN.getValue().equals(msgType)
                || MessageType.AUDIO_OGG.getValue().equals(msgType)) {
            ViewStub chatTextFrom = (ViewStub) view.findViewById(R.id.chat_text_from);
            chatTextFrom.inflate();
            initTextFrom(view);
        } else if (MessageType.FILE_IMAGE.getValue().equals(msgType)) {
            ViewStub chatImageFrom = (ViewStub) view.findViewById(R.id.chat_image_from);
            chatImageFrom.inflate();
            initImageFrom(view);
        } else if ("rich/news".equals(msgType) || "pub/news".equals(msgType) || ContentType.RICH_NEWS_FROM.name()
                .equals(msgType)) {
            ViewStub chatGoneSubFrom = (ViewStub) view.findViewById(R.id.chat_pubsub_news_from);
            chatGoneSubFrom.inflate();
            initPubNewsFrom(view);
        } else if (MessageType.NEWS_AUDIO.getValue().equals(msgType)) {
            ViewStub pubSubChatAudioFromLayout = (ViewStub) view.findViewById(R.id.chat_pubsub_audio_from);
            pubSubChatAudioFromLayout.inflate();
            initPubSubAudioFrom(view);
        } else if (MessageType.VCARD_PUBSUBNODE.getValue().equals(msgType) || MessageType.VCARD_HOTLINE.getValue()
                .equals(msgType) || MessageType.VCARD_USER.getValue().equals(msgType)) {
            ViewStub chatCardFromLayout = (ViewStub) view.findViewById(R.id.chat_card_from);
            chatCardFromLayout.inflate();
            initCardFrom(view);
        } else if (MessageType.NEWS_DOCUMENT.getValue().equals(msgType)) {
            ViewStub pubSubChatFileFromLayout = (ViewStub) view.findViewById(R.id.chat_pubsub_file_from);
            pubSubChatFileFromLayout.inflate();
            initPubSubFileFrom(view);
        } else if (MessageType.NEWS_VIDEO.getValue().equals(msgType)) {
            ViewStub pubSubChatVideoFromLayout = (ViewStub) view.findViewById(R.id.chat_pubsub_video_from);
            pubSubChatVideoFromLayout.inflate();
            initPubSubVideoFrom(view);
        } else if (MessageType.NEWS_IMAGE.getValue().equals(msgType)) {
            ViewStub pubSubChatImageFromLayout = (ViewStub) view.findViewById(R.id.chat_pubsub_image_from);
            pubSubChatImageFromLayout.inflate();
            initPubSubImageFrom(view);
        } else if (MessageType.TODO.getValue().equals(msgType)) {
            ViewStub TodoUrgeFromLayout = (ViewStub) view.findViewById(R.id.chat_todo_urge_from);
            TodoUrgeFromLayout.inflate();
            initTodoUrgeFrom(view);
        } else if ("NOTICE".equalsIgnoreCase(msgType)) {
            ViewStub remindViewStub = (ViewStub) view.findViewById(R.id.vs_remind);
            remindViewStub.inflate();
            initNotice(view);
        }
    }

    /**
     * imgContent, ivState and the pubsub fields stay null for text and audio rows.
     */
    private void initTextFrom(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        ivAnimated = (ImageView) view.findViewById(R.id.iv_animated);
        ivUnread = (ImageView) view.findViewById(R.id.iv_unread);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        llContent = (LinearLayout) view.findViewById(R.id.ll_content);
    }

    /**
     * Image rows bind imgContent together with tvMask, ivState and loadingProgressbar, in addition
     * to the name, content and source texts.
     */
    private void initImageFrom(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        imgContent = (ImageView) view.findViewById(R.id.img_content);
        tvMask = (TextView) view.findViewById(R.id.tv_mask);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        ivState = (ImageView) view.findViewById(R.id.iv_state);
        loadingProgressbar = (ProgressBar) view.findViewById(R.id.loading_progressbar);
    }

    /**
     * Shared by the three news spellings. Compared with the name, content and source lookups, it
     * adds rlPubsub and ivPic.
     */
    private void initPubNewsFrom(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        rlPubsub = (RelativeLayout) view.findViewById(R.id.rl_pubsub);
        ivPic = (ImageView) view.findViewById(R.id.iv_pic);
    }

    /**
     * Performs the same lookups as initPubNewsFrom plus tvTitle, tvSplit and tvDepartment. It
     * serves both the vCard types and instantshare.
     */
    private void initCardFrom(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        rlPubsub = (RelativeLayout) view.findViewById(R.id.rl_pubsub);
        ivPic = (ImageView) view.findViewById(R.id.iv_pic);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvSplit = (TextView) view.findViewById(R.id.tv_split);
        tvDepartment = (TextView) view.findViewById(R.id.tv_department);
    }

    /**
     * Differs from initCardFrom in three ways: it reads tvTitle from tv_title_first, adds
     * tvTitleSecond and skips tvDepartment. As a result, tvTitle refers to a different id
     * depending on which binding ran.
     */
    private void initBusinessFrom(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        rlPubsub = (RelativeLayout) view.findViewById(R.id.rl_pubsub);
        ivPic = (ImageView) view.findViewById(R.id.iv_pic);
        tvTitle = (TextView) view.findViewById(R.id.tv_title_first);
        tvTitleSecond = (TextView) view.findViewById(R.id.tv_title_second);
        tvSplit = (TextView) view.findViewById(R.id.tv_split);
    }

    /**
     * tvContent stays null for document rows. The text of this layout is bound to
     * pubSubChatDocumentNameTv instead.
     */
    private void initPubSubFileFrom(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvSource = (TextView) view.findViewById(R.id.tv_source);

        pubSubChatDocumentRl = (RelativeLayout) view.findViewById(R.id.pub_sub_chat_document_rl);
        pubSubChatDocumentRlImage = (RelativeLayout) view.findViewById(R.id.pub_sub_chat_document_rl_image);
        pubSubChatDocumentImageIv = (ImageButton) view.findViewById(R.id.pub_sub_chat_document_image_iv);
        pubSubChatDocumentImageIvPause = (ImageButton) view.findViewById(R.id.pub_sub_chat_document_image_iv_pause);
        pubSubChatDocumentImageIvPlay = (ImageButton) view.findViewById(R.id.pub_sub_chat_document_image_iv_play);
        pubSubChatDocumentNameTv = (TextView) view.findViewById(R.id.pub_sub_chat_document_name_tv);
        pubSubChatDocumentPb = (ProgressBar) view.findViewById(R.id.pub_sub_chat_document_pb);
        pubSubChatMediaUnloadMarker = (ImageButton) view.findViewById(R.id.pub_sub_chat_media_unload_marker);
    }

    /**
     * 公共号视频播发from
     */
    private void initPubSubVideoFrom(View view) {

        // Video rows bind only name and source among the shared texts. tvContent stays null, and
        // the remaining lookups come from the video id set.
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        pubSubChatMediaVideoRl = (RelativeLayout) view.findViewById(R.id.pub_sub_chat_media_video_rl);
        videoTitle = (TextView) view.findViewById(R.id.video_title);
        videoShowArea = (FrameLayout) view.findViewById(R.id.video_show_area);
        videoShowImage = (ImageView) view.findViewById(R.id.video_show_image);
        videoShowImageBtn = (ImageView) view.findViewById(R.id.video_show_image_btn);
        videoLength = (TextView) view.findViewById(R.id.video_length);
        // The audio path binds pubSubChatMediaIsread as well, so both media kinds share this
        // field.
        pubSubChatMediaIsread = (ImageButton) view.findViewById(R.id.pub_sub_chat_media_isread);

    }

    /**
     * 公共号:语音播发from
     */
    private void initPubSubAudioFrom(View view) {
        // Audio rows also look up video_show_area into videoShowArea next to their own audio
        // views. The other video fields stay null for these rows.
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        videoShowArea = (FrameLayout) view.findViewById(R.id.video_show_area);
        pubSubChatMediaIsread = (ImageButton) view.findViewById(R.id.pub_sub_chat_media_isread);
        pubSubChatMediaAudioRl = (RelativeLayout) view.findViewById(R.id.pub_sub_chat_media_audio_rl);
        audioTitle = (TextView) view.findViewById(R.id.audio_title);
        audioShowImage = (ImageView) view.findViewById(R.id.audio_show_image);
        audioShowImageBtn = (ImageView) view.findViewById(R.id.audio_show_image_btn);
        audioLength = (TextView) view.findViewById(R.id.audio_length);
    }

    /**
     * 公共号整体图片播发
     */
    private void initPubSubImageFrom(View view) {

        // Whole-image rows bind only name, source and imageAreaView, so tvContent and imgContent
        // stay null.
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        imageAreaView = (ImageView) view.findViewById(R.id.image_area_view);
    }

    private void initTodoUrgeFrom(View view) {
        tvSource = (TextView) view.findViewById(R.id.tv_source);
        rlTodoUrgeContainer = (RelativeLayout) view.findViewById(R.id.rl_chat_msg_from_item_todo_urge_container);
        tvEflowName = (TextView) view.findViewById(R.id.chat_msg_from_item_todo_urge_title);
        tvEflowContent = (TextView) view.findViewById(R.id.chat_msg_from_item_todo_urge_content);
    }

    private void initNotice(View view) {
        // tv_remind is looked up again because the base constructor searched before vs_remind was
        // inflated. That earlier result may be null or point at a different view.
        tvRemind = (TextView) view.findViewById(R.id.tv_remind);
        // ivHead comes from the base constructor and is null when the row has no iv_head. That is
        // why it is checked before being hidden, so notice rows show no avatar.
        if (ivHead != null) {
            ivHead.setVisibility(View.GONE);
        }
    }
}
