/*
 * Shows image thumbnails, each with a check box, and tracks which image paths the user has ticked.
 * Rows come from the history messages when that list is non-empty, and otherwise from the local
 * paths given to setData. getView turns each row into a path or a document id, loads the image
 * with Glide, and binds the check box to selectPicPaths. getSelectItems returns that list and
 * setCheckItems replaces its contents.
 */
package com.huawei.it.w3m.im.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.edm.EDMUrl;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.RLContant;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;

import java.io.File;
import java.util.ArrayList;

public class MultiImageChooserAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the selected image paths in the order they were ticked; the listener's contains check
     * keeps out duplicates.
     */
    private ArrayList<String> selectPicPaths = new ArrayList<>();
    /**
     * Local picture paths of setData, shown when there are no history messages.
     */
    private ArrayList<String> allPics = new ArrayList<>();
    private int defaultResId;
    private int errorResId;
    /**
     * A scratch value shared between getView calls; each call overwrites it before using it.
     */
    private  String path;

    private ArrayList<MsgEntity> allHisttoryPicMsgs =new ArrayList<>();
    public MultiImageChooserAdapter(Context context) {
        path="";
        this.context = context;
        defaultResId = R.drawable.no_picture_default;
        errorResId = R.drawable.w3_preview_faild;
    }

    public void setData(ArrayList<String> allPics) {
        if (allPics != null) {
            this.allPics.clear();
            this.allPics.addAll(allPics);
            notifyDataSetChanged();
        }
    }

    public void setMsgDatas(ArrayList<MsgEntity> allHisttoryPicMsgs) {
         // This empties the list passed in the previous call, in place, unless the same list is
         // passed again, before keeping the new one by reference. Passing null makes getCount return 0.
         if (this.allHisttoryPicMsgs != null && this.allHisttoryPicMsgs != allHisttoryPicMsgs) {
             this.allHisttoryPicMsgs.clear();
         }
        this.allHisttoryPicMsgs =allHisttoryPicMsgs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null history gives 0 rows even when allPics has entries, while an empty history falls
        // back to allPics.
        return allHisttoryPicMsgs == null ? 0 : allHisttoryPicMsgs.isEmpty() ? allPics.size() : allHisttoryPicMsgs.size();
    }

    @Override
    public Object getItem(int position) {
        return allHisttoryPicMsgs != null ? allHisttoryPicMsgs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.multi_image_choose_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.im_multiImageChooser);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_multiImageChooser);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String docId = "";
        boolean requested = false;
            // For a NEWS_IMAGE message, the picUrl of the converted pubsub entity is loaded right
            // away, and requested records that a load has started. Other history messages yield a
            // local path from the message content plus a document id.
            if (allHisttoryPicMsgs.size()!=0){
                if (MessageType.NEWS_IMAGE.getValue().equals(
                        allHisttoryPicMsgs.get(position).msgType)) {
                    PubsubMessageEntity pubsubMsg = PubSubUtil.msgToPublicNoMsg(allHisttoryPicMsgs.get(position));
                    path = pubsubMsg.picUrl;
                    if (!TextUtils.isEmpty(path)) {
                        Glide.with(context).load(path).placeholder(defaultResId).error(errorResId).into(viewHolder.imageView);
                        requested = true;
                    }
                } else {
                    path = XmppMessageUtil.getPathFromImageMessageContent(allHisttoryPicMsgs.get(position).msgContent);
                    docId = allHisttoryPicMsgs.get(position).msgDocId;
                }
            } else {
                path = allPics.get(position);
            }

        // The order of preference is an existing local file, then the document id through EDMUrl,
        // then the default picture only if nothing has been requested yet. A news picUrl that is
        // not a local file skips all three branches, so the load started above is kept.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Glide.with(context).load(path).placeholder(defaultResId).error(errorResId)
                    .into(viewHolder.imageView);
        } else if(!TextUtils.isEmpty(docId)){
            // 获取token
            EDMUrl edmUrl = new EDMUrl(RLContant.TOKEN_URL,docId);
            Glide.with(context).load(edmUrl).placeholder(defaultResId).error(errorResId)
                    .into(viewHolder.imageView);
        } else if (!requested) {
            Glide.with(context).load(defaultResId).into(viewHolder.imageView);
        }
        // path of this row, captured so the listener does not see later rows' paths
        final String image = path;
        // The listener is replaced before setChecked below, so restoring the state of a recycled
        // view fires this row's listener rather than the previous row's. That call only re-adds or
        // re-removes the same path.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {      //选中
                    if (!selectPicPaths.contains(image)) {
                        selectPicPaths.add(image);
                    }
                } else {  //移除
                    selectPicPaths.remove(image);
                }
            }
        });
        // The tick is restored from selectPicPaths because a recycled view keeps the check state
        // of the row it last showed.
        viewHolder.checkBox.setChecked(selectPicPaths.contains(path));

        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
    }

    public ArrayList<String> getSelectItems() {
        return selectPicPaths;
    }
    public void setCheckItems( ArrayList<String> path) {
        if (path != null) {
           // This replaces the selection with a copy of the given paths; null leaves it unchanged.
           this.selectPicPaths.clear();
            this.selectPicPaths.addAll(path);
            notifyDataSetChanged();
        }
    }



     }
