/*
 * Holds the child views of one chat message row so an adapter can fill them without repeating
 * lookups. The constructor first finds the avatar, time and remind views. It then passes the same
 * row view and message to initViewByMsg, where a subclass picks a layout for the message and binds
 * the remaining fields. Any field that the chosen binding does not set stays null.
 */
package com.huawei.it.w3m.im.chat.adapter.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;

public abstract class BaseViewHolder {
    public ImageView ivHead;

    public TextView tvRemind;   //收到通知类消息、事件类：撤回，拓展等Hint

    public TextView tvSendDate;

    public TextView tvName;

    public TextView tvContent;

    public TextView tvMask;

    public TextView tvSource;

    public ImageView ivState;

    public ProgressBar pbState;

    public ImageView imgContent;

    public ImageView ivAnimated;

    public ImageView ivUnread;

    public ProgressBar loadingProgressbar;

    public RelativeLayout rlPubsub;

    public ImageView ivPic;

    public TextView tvTitle;

    public TextView tvSplit;

    public TextView tvDepartment;

    public TextView tvTitleSecond;

    public RelativeLayout pubSubChatDocumentRl;

    public RelativeLayout pubSubChatDocumentRlImage;

    public ImageButton pubSubChatDocumentImageIvPause;

    public ImageButton pubSubChatDocumentImageIvPlay;

    public RelativeLayout pubSubChatMediaVideoRl;

    public ImageButton pubSubChatDocumentImageIv;

    public TextView pubSubChatDocumentNameTv;

    public ProgressBar pubSubChatDocumentPb;

    public ImageButton pubSubChatMediaUnloadMarker;

    public RelativeLayout audioToArea;

    public FrameLayout videoShowArea;

    public RelativeLayout videoAreaRl;

    public TextView videoTitle;

    public ImageView videoShowImage;

    public ImageView videoShowImageBtn;

    public TextView videoLength;

    public ImageButton pubSubChatMediaIsread;

    public RelativeLayout pubSubChatMediaAudioRl;

    public TextView audioTitle;

    public ImageView audioShowImage;

    public ImageView audioShowImageBtn;

    public TextView audioLength;

    public ImageView imageAreaView;

    public RelativeLayout rlTodoUrgeContainer;

    public TextView tvEflowName;
    public TextView tvEflowContent;

    public LinearLayout llContent;

    /**
     * All lookups run once, at construction. ivHead, tvSendDate and tvRemind are assigned before
     * initViewByMsg runs, so a subclass can already use ivHead inside that method.
     */
    public BaseViewHolder(View view, MsgEntity msg) {
        ivHead = (ImageView) view.findViewById(R.id.iv_head);
        tvSendDate = (TextView) view.findViewById(R.id.tv_time);
        // findViewById returns null when tv_remind is not yet in the hierarchy, for instance when
        // it only appears after a ViewStub is inflated. The notice path in FromViewHolder repeats
        // this lookup after inflating its stub.
        tvRemind = (TextView) view.findViewById(R.id.tv_remind);
        // This call runs while the superclass constructor is still executing. A subclass's own
        // field initializers run afterwards and would overwrite anything assigned here, so
        // subclasses should keep their bound views in these inherited fields.
        initViewByMsg(view, msg);
    }

    /**
     * Called exactly once per holder. FromViewHolder reads msg.msgType, so it needs a non-null
     * msg.
     */
    protected abstract void initViewByMsg(View view, MsgEntity msg);
}
