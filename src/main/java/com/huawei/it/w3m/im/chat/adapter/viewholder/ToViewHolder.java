/*
 * Builds the outgoing-side chat row for one message: the message type string picks which ViewStub
 * in the row layout is inflated, and a matching init method then looks up that layout's child
 * views and stores them in fields inherited from BaseViewHolder. All type dispatch happens in the
 * overridden initViewByMsg. Each init method fills only the fields its layout provides, so code
 * that later reads these fields must match the same message type.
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

public class ToViewHolder extends BaseViewHolder {
    public ToViewHolder(View view, MsgEntity msg) {
        super(view, msg);
    }

    /**
     * Dispatches on msg.msgType through an if-else chain where the first match wins. A type
     * matching no branch inflates nothing and leaves every view field unassigned by this class.
     * For example, a TEXT_PLAIN or AUDIO_OGG message inflates chat_text_to and binds through
     * initTextTo.
     */
    @Override
    protected void initViewByMsg(View view, MsgEntity msg) {
        String msgType = msg.msgType;
        if (MessageType.BUSINESS_COMMON.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.business_common_to);
            // ViewStub.inflate replaces the stub with its layout, so the child ids read by the
            // init method exist only after this call. Once the stub is inflated, its id is no
            // longer found, so running this method twice on one row view makes findViewById return
            // null here.
            viewStub.inflate();
            initBusinessFrom(view);
        } else if ("instantshare".equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.w3_photo_to);
            viewStub.inflate();
            initCardTo(view);
        } else if (MessageType.TEXT_PLAIN.getValue().equals(msgType)
                || MessageType.AUDIO_OGG.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_text_to);
            viewStub.inflate();
            initTextTo(view);
        } else if (MessageType.FILE_IMAGE.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_image_to);
            viewStub.inflate();
            initImageTo(view);
        } else if ("rich/news".equals(msgType) || ContentType.RICH_NEWS_TO.name().equals(msgType)
                || "pub/news".equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_pubsub_to);
            viewStub.inflate();
            initPubNewsTo(view);
        } else if (MessageType.NEWS_AUDIO.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_pubsub_audio_to);
            viewStub.inflate();
            initPubSubAudioTo(view);
        } else if (MessageType.VCARD_PUBSUBNODE.getValue().equals(msgType)
                || MessageType.VCARD_HOTLINE.getValue().equals(msgType)
                || MessageType.VCARD_USER.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_card_to);
            viewStub.inflate();
            initCardTo(view);
        } else if (MessageType.NEWS_DOCUMENT.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_pubsub_file_to);
            viewStub.inflate();
            initPubSubFileTo(view);
        } else if (MessageType.NEWS_VIDEO.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_pubsub_video_to);
            viewStub.inflate();
            initPubSubVideoTo(view);
        } else if (MessageType.NEWS_IMAGE.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_pubsub_image_to);
            viewStub.inflate();
            initPubSubImageTo(view);
        } else if (MessageType.TODO.getValue().equals(msgType)) {
            ViewStub viewStub = view.findViewById(R.id.chat_todo_urge_to);
            viewStub.inflate();
            initTodoUrgeTo(view);
        }
    }

    /**
     * Text and audio share this binding. ivAnimated and llContent are looked up by no other init
     * method.
     */
    private void initTextTo(View view) {
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
        tvContent = view.findViewById(R.id.tv_content);
        ivAnimated = view.findViewById(R.id.iv_animated);
        tvSource = view.findViewById(R.id.tv_source);
        llContent = view.findViewById(R.id.ll_content);
    }

    /**
     * Adds the image itself, a mask and a separate loading progress bar, which no other binder
     * looks up.
     */
    private void initImageTo(View view) {
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
        tvContent = view.findViewById(R.id.tv_content);
        tvSource = view.findViewById(R.id.tv_source);
        imgContent = view.findViewById(R.id.img_content);
        tvMask = view.findViewById(R.id.tv_mask);
        loadingProgressbar = view.findViewById(R.id.loading_progressbar);
    }

    /**
     * Same lookups as initCardTo minus tvTitle, tvSplit and tvDepartment, so news rows leave those
     * three fields unset by this class.
     */
    private void initPubNewsTo(View view) {
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
        tvContent = view.findViewById(R.id.tv_content);
        tvSource = view.findViewById(R.id.tv_source);
        rlPubsub = view.findViewById(R.id.rl_pubsub);
        ivPic = view.findViewById(R.id.iv_pic);
    }

    private void initCardTo(View view) {
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
        tvContent = view.findViewById(R.id.tv_content);
        tvSource = view.findViewById(R.id.tv_source);
        rlPubsub = view.findViewById(R.id.rl_pubsub);
        ivPic = view.findViewById(R.id.iv_pic);
        tvTitle = view.findViewById(R.id.tv_title);
        tvSplit = view.findViewById(R.id.tv_split);
        tvDepartment = view.findViewById(R.id.tv_department);
    }

    /**
     * Binds the document container, an icon with separate pause and play images, the file name and
     * a progress bar, then the send-state pair.
     */
    private void initPubSubFileTo(View view) {
        tvSource = view.findViewById(R.id.tv_source);
        pubSubChatDocumentRl = view.findViewById(R.id.pub_sub_chat_document_rl);
        pubSubChatDocumentRlImage = view.findViewById(R.id.pub_sub_chat_document_rl_image);
        pubSubChatDocumentImageIv = view.findViewById(R.id.pub_sub_chat_document_image_iv);
        pubSubChatDocumentImageIvPause = view.findViewById(R.id.pub_sub_chat_document_image_iv_pause);
        pubSubChatDocumentImageIvPlay = view.findViewById(R.id.pub_sub_chat_document_image_iv_play);
        pubSubChatDocumentNameTv = view.findViewById(R.id.pub_sub_chat_document_name_tv);
        pubSubChatDocumentPb = view.findViewById(R.id.pub_sub_chat_document_pb);
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
    }

    private void initPubSubVideoTo(View view) {
        tvSource = view.findViewById(R.id.tv_source);
        videoAreaRl = view.findViewById(R.id.video_area_rl);
        pubSubChatMediaVideoRl = view.findViewById(R.id.pub_sub_chat_media_video_rl);
        videoTitle = view.findViewById(R.id.video_title);
        videoShowArea = view.findViewById(R.id.video_show_area);
        videoShowImage = view.findViewById(R.id.video_show_image);
        videoShowImageBtn = view.findViewById(R.id.video_show_image_btn);
        videoLength = view.findViewById(R.id.video_length);
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
    }

    /**
     * Reuses the videoShowArea field for the video_show_area id. If the inflated audio layout has
     * no such view, findViewById leaves that field null.
     */
    private void initPubSubAudioTo(View view) {
        tvSource = view.findViewById(R.id.tv_source);
        videoShowArea = view.findViewById(R.id.video_show_area);
        audioToArea = view.findViewById(R.id.audio_to_area);
        pubSubChatMediaAudioRl = view.findViewById(R.id.pub_sub_chat_media_audio_rl);
        audioTitle = view.findViewById(R.id.audio_title);
        audioShowImage = view.findViewById(R.id.audio_show_image);
        audioShowImageBtn = view.findViewById(R.id.audio_show_image_btn);
        audioLength = view.findViewById(R.id.audio_length);
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
    }

    private void initPubSubImageTo(View view) {
        tvSource = view.findViewById(R.id.tv_source);
        imageAreaView = view.findViewById(R.id.image_area_view);
        pbState = view.findViewById(R.id.pb_state);
        ivState = view.findViewById(R.id.iv_state);
    }

    private void initTodoUrgeTo(View view) {
        tvSource = view.findViewById(R.id.tv_source);
        ivState = view.findViewById(R.id.iv_state);
        pbState = view.findViewById(R.id.pb_state);
        rlTodoUrgeContainer = view.findViewById(R.id.rl_todo_urge_container);
        tvEflowName = view.findViewById(R.id.chat_msg_to_item_todo_urge_title);
        tvEflowContent = view.findViewById(R.id.chat_msg_to_item_todo_urge_content);
    }

    /**
     * Serves BUSINESS_COMMON messages. Unlike every other binder here, it reads tvName and sets
     * neither pbState nor ivState.
     */
    private void initBusinessFrom(View view) {
        tvName = view.findViewById(R.id.tv_name);
        tvContent = view.findViewById(R.id.tv_content);
        tvSource = view.findViewById(R.id.tv_source);
        rlPubsub = view.findViewById(R.id.rl_pubsub);
        ivPic = view.findViewById(R.id.iv_pic);
        // tvTitle gets tv_title_first here but tv_title in initCardTo, so the same field points at
        // differently named views depending on message type.
        tvTitle = view.findViewById(R.id.tv_title_first);
        tvTitleSecond = view.findViewById(R.id.tv_title_second);
        tvSplit = view.findViewById(R.id.tv_split);
    }
}
