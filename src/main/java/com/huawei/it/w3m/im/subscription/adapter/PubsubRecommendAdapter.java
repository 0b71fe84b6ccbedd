/*
 * Lists recommended public accounts grouped by recommendation time, each row with an icon, a name,
 * a description and a follow button. Tapping follow on an unsubscribed row shows a spinner and
 * sends a subscription request built by getSubscriptionParams. When the answer arrives, the row's
 * entity is updated in place and the list refreshes, so the next bind shows the new state. setData
 * only swaps the list reference and does not refresh. Only one request is kept in a field: each
 * new tap cancels the task stored by the one before it.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.subscription.common.PubSubConstants;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.entity.PublicNumSubscriptionEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubRecommendEntity;
import com.huawei.it.w3m.im.subscription.task.W3PubSubscriptionTask;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共号关注，推荐adapter
 *
 */
public class PubsubRecommendAdapter extends BaseAdapter {
    private List<PubsubRecommendEntity> list = null;

    private Context mContext = null;

    private Drawable defaultImage;
    /**
     * A single task field shared by all rows; each follow tap cancels whatever task it still holds
     * before starting a new one.
     */
    private W3PubSubscriptionTask mW3PubSubTask;

    public PubsubRecommendAdapter(Context mContext) {
        defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.pub_news_details_goto_pub_icon);
        this.mContext = mContext;
    }

    public void setData(List<PubsubRecommendEntity> list) {
        // The list is kept by reference and not copied; call notifyDataSetChanged afterwards to
        // redraw.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public PubsubRecommendEntity getItem(int position) {
        // Returns null when there is no list; otherwise the list's own bounds apply.
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With no data, the recycled view is returned unchanged, and it may be null.
        if (list == null) {
            return convertView;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pubsub_recommend_item, parent, false);
            holder = new ViewHolder();
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
            holder.webimge = (ImageView) convertView.findViewById(R.id.pubsub_webimage);
            holder.typeimage = (ImageView) convertView.findViewById(R.id.typeiv);
            holder.topImage = (ImageView) convertView.findViewById(R.id.pubsub_top_image);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            holder.bottomLineShort = convertView.findViewById(R.id.view_bottom_line_short);
            holder.attentionState = (TextView) convertView.findViewById(R.id.attentionState);
            holder.bottomLineLong = convertView.findViewById(R.id.view_bottom_line_long);
            holder.indextTextView = (TextView) convertView.findViewById(R.id.indextTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String decodeUrl = "";
        final PubsubRecommendEntity vo = list.get(position);

        String url = vo.iconUrl;
        if (!TextUtils.isEmpty(url)) {
            // The URL is decoded for display only, so vo.iconUrl keeps its original value.
            // A null or empty URL is shown as "".
            decodeUrl = URLDecoder.decode(url);
        }
        Utils.setImageViewUrlFromBitmap(decodeUrl, holder.webimge, defaultImage);
        // The top and type badges are always hidden in this list.
        holder.topImage.setVisibility(View.GONE);
        holder.typeimage.setVisibility(View.GONE);
        holder.tvName.setText(vo.getPubsubName());

        // Subscribed rows get a white, non-clickable label with grey text. Other rows get the blue
        // follow button, with a click handler bound to this row's entity.
        if (vo.isSubscribed) {
            holder.attentionState.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.attentionState.setText(mContext.getResources().getString(R.string.w3s_already_attention));
            holder.attentionState.setTextColor(mContext.getResources().getColor(R.color.x888888));
            holder.attentionState.setClickable(false);
        } else {
            holder.attentionState.setBackgroundResource(R.drawable.w3_search_pubsub_attention);
            holder.attentionState.setText(mContext.getResources().getString(R.string.w3s_attention));
            holder.attentionState.setTextColor(mContext.getResources().getColor(R.color.w3s_blue_textcolor));
            holder.attentionState.setClickable(true);
            holder.attentionState.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String mURL = PubSubUtil.getPubSubUrl(mContext);

                    // Cancels the task left by the previous tap before a new one is built.
                    MPHttpManager.cancel(mW3PubSubTask);
                    final IW3ProgressDialog dialog = IMDialogFactory.getInstance().createProgressDialog(
                            mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
                    dialog.show();

                    // The task carries the entity, the handler code PUB_SUB_HANDLER_WHAT, the
                    // service URL and the JSON body built for this account's pubsubId.
                    mW3PubSubTask = new W3PubSubscriptionTask(vo, PubSubConstants.PUB_SUB_HANDLER_WHAT, mURL,
                            getSubscriptionParams(vo.pubsubId));
                    // The callbacks capture vo and dialog, so the result is applied to the entity
                    // of the tapped row even if its view has since been recycled for another row.
                    MPHttpManager.asyncRequest(mW3PubSubTask, new Callback() {
                        @Override
                        public void onResponse(MPHttpResult result) {

                            // The dialog is dismissed on both the response path and the failure
                            // path.
                            if (null != dialog) {
                                dialog.dismiss();
                            }

                            PublicNumSubscriptionEntity subData = (PublicNumSubscriptionEntity) result.getEntity();
                            // Success marks the entity as subscribed and receiving messages; the
                            // refresh then rebinds the row with the already-followed label.
                            if (subData != null && subData.isSuccess()) {
                                vo.isSubscribed = true;
                                vo.isReceiveMessage = true;
                                Utils.showToast(mContext, mContext.getResources().getString(R.string.w3s_attention_succ));
                                notifyDataSetChanged();
                            } else {
                                vo.isSubscribed = false;
                                vo.isReceiveMessage = false;
                                // The failure message is chosen in this order: no entity gives the
                                // generic text, error code "HX016" gives the no-permission text,
                                // and otherwise the server's error description is shown if it is
                                // non-empty, else the generic text.
                                if (subData == null) {
                                    Toast.makeText(mContext, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    String errorCode = subData.getErrorCode();
                                    if ("HX016".equals(errorCode)) {
                                        Toast.makeText(mContext, R.string.pub_sub_no_permission, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (TextUtils.isEmpty(subData.getErrorDesc())) {
                                            Toast.makeText(mContext, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mContext, subData.getErrorDesc(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Request<?> request, MPHttpException error) {
                            if (null != dialog) {
                                dialog.dismiss();
                            }
                            // Transport failures go to the shared exception handler with the
                            // default error policy, and a generic failure toast is shown as well;
                            // the entity's flags stay as they were.
                            MPHttpExceptionHandler httpException = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(mContext));
                            httpException.dealException(request, error);
                            notifyDataSetChanged();
                            Toast.makeText(mContext, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        String currentStr = null;
        String previousStr = null;
        String nextStr = null;

        if (position - 1 < 0) {
            previousStr = null;
        } else {
            // Rows are grouped by the recommendTime string; the neighbouring rows decide the
            // header and the divider, with null at the list edges.
            previousStr = getItem(position - 1).recommendTime;
        }

        if (position + 1 >= getCount()) {
            nextStr = null;
        } else {
            nextStr = getItem(position + 1).recommendTime;
        }

        currentStr = vo.recommendTime;
        holder.indextTextView.setText(currentStr);
        // The literal string "null" counts as no description, so the detail line is cleared
        // instead of showing that word.
        if(!TextUtils.isEmpty(vo.getDescription()) && !vo.getDescription().equals("null"))
        {
            holder.tvDetail.setText(vo.getDescription());
            holder.tvDetail.setEllipsize(TextUtils.TruncateAt.END);
        }
        else
        {
            holder.tvDetail.setText("");
        }

        // The long line is reset on every bind and shown only on the last row. A row followed by
        // one with the same recommendTime gets the short line, and otherwise no line. The header
        // shows when recommendTime differs from the row above, so the times T1, T1, T2 show
        // headers on rows 0 and 2.
        holder.bottomLineLong.setVisibility(View.GONE);
        if (position + 1 == getCount()) {
            holder.bottomLineShort.setVisibility(View.GONE);
            holder.bottomLineLong.setVisibility(View.VISIBLE);
        } else if (null != currentStr && currentStr.equals(nextStr)) {
            holder.bottomLineShort.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLineShort.setVisibility(View.GONE);
        }

        if (null != currentStr && !currentStr.equals(previousStr)) {
            holder.indextTextView.setVisibility(View.VISIBLE);
        } else {
            holder.indextTextView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Cached row views stored as the row's tag, so the lookups happen only when a row is inflated.
     */
    private static final class ViewHolder {
        LinearLayout linearLayout;

        /** 头像 */
        ImageView webimge;


        ImageView topImage;

        ImageView typeimage;
        /** 名称 */
        TextView tvName;
        /** 详情 */
        TextView tvDetail;

        /** 短分割线 */
        View bottomLineShort;

        /**
         * 关注状态
         */
        TextView attentionState;

        /** 长分割线 */
        View bottomLineLong;

        /** 分组标题 */
        TextView indextTextView;
    }

    /**
     * Builds the JSON body of the subscribe request from the user account, the account id as
     * serviceNodeId, the local language, the network type and the fixed resource "w3mobile". If a
     * put throws, the error is printed and the fields added so far are still returned.
     */
    private String getSubscriptionParams(String mNodeId) {
        final String account = Commons.getUserName();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("w3User", account);
            jsonObject.put("serviceNodeId", mNodeId);
            jsonObject.put("language", PubSubUtil.getLocalLanguage(mContext));
            jsonObject.put("netType", PubSubUtil.getUserType());
            jsonObject.put("resource", "w3mobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

}
