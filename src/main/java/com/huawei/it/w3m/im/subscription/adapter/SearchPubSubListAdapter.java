/*
 * Drives a list of public-subscription search results, one row per PubsubEntity, each with an
 * icon, a name and a follow button. getView binds a recycled row through ViewHolder. When the item
 * is not yet subscribed, the button sends a W3PubSubscriptionTask through MPHttpManager, and the
 * reply sets the item's isSubscribed and isReceiveMessage flags before notifyDataSetChanged
 * redraws the row. The item list is shared by reference with the caller and is replaced, extended
 * or cleared through the public data methods, and each change triggers a redraw. A new follow
 * request cancels the previously tracked one before it starts.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.subscription.common.PubSubConstants;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.entity.PublicNumSubscriptionEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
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

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPubSubListAdapter extends BaseAdapter {
    /**
     * Placeholder drawable loaded once per adapter from the application resources and passed to
     * each row's image load as its default image.
     */
    private Drawable defaultImage =  W3mApp.getInstance().getResources()
            .getDrawable(R.drawable.pub_news_details_goto_pub_icon);
    /**
     * Activity used to inflate rows, resolve strings and colours, host the progress dialog and
     * toasts, and feed the request helpers.
     */
    private MPFragmentActivity mContext;
    /**
     * Backing list, held by reference: rows read it, subscription callbacks change its entities in
     * place, and updateListData replaces it. When it is null, getCount is 0 and getView binds
     * nothing.
     */
    private List<PubsubEntity> mItems;

    /**
     * Most recent subscription request, cancelled before a newer one replaces it.
     */
    private W3PubSubscriptionTask mW3PubSubTask;

    public SearchPubSubListAdapter(MPFragmentActivity context, List<PubsubEntity> items) {
        this.mContext = context;
        this.mItems = items;
    }

    /**
     * The clickable branch captures item, so its callbacks update that entity even if the row has
     * since been recycled for another position.
     */
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        if (mItems != null) {
            ViewHolder holder;
            // Inflating with attachToRoot false leaves adding the row to the AdapterView, and the
            // holder cached in the tag spares findViewById calls on recycled rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_search_pubsub_item, viewGroup, false);
                holder = new ViewHolder();
                holder.webimge = (ImageView) convertView.findViewById(R.id.pubsub_webimage);
                holder.typeimage = (ImageView) convertView.findViewById(R.id.typeiv);
                holder.topImage = (ImageView) convertView.findViewById(R.id.pubsub_top_image);
                holder.tv = (TextView) convertView.findViewById(R.id.pubsub_name);
                holder.cutline = convertView.findViewById(R.id.pubsub_cut_line);
                holder.attentionState = (TextView) convertView.findViewById(R.id.attentionState);
                holder.hidden = convertView.findViewById(R.id.hidden);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final PubsubEntity item = mItems.get(i);
            // A null or empty iconUrl is written back to the item as an empty string. Otherwise
            // the stored URL is kept and decoded only for display.
            String pubsubIcon = "";
            String imageUrl = item.iconUrl;
            if (!TextUtils.isEmpty(imageUrl)) {
                // URLDecoder.decode without a charset uses the platform default encoding; for
                // example, %2F is shown as / while item.iconUrl keeps the encoded form.
                pubsubIcon = URLDecoder.decode(imageUrl);
            }
            item.iconUrl = TextUtils.isEmpty(imageUrl) ? pubsubIcon : imageUrl;
            Utils.setImageViewUrlFromBitmap(pubsubIcon, holder.webimge, defaultImage);
            // Both badges are hidden on every bind, and this adapter never shows them.
            holder.topImage.setVisibility(View.GONE);
            holder.typeimage.setVisibility(View.GONE);
            holder.tv.setText(item.getPubsubName());
            // Text, colour and background are set in both branches, so a recycled row never keeps
            // the previous item's look.
            if (item.isSubscribed) {
                holder.attentionState.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.attentionState.setText(mContext.getResources().getString(R.string.w3s_already_attention));
                holder.attentionState.setTextColor(mContext.getResources().getColor(R.color.x888888));
                holder.attentionState.setClickable(false);
            } else {
                holder.attentionState.setBackgroundResource(R.drawable.w3_search_pubsub_attention);
                holder.attentionState.setText(mContext.getResources().getString(R.string.w3s_attention));
                holder.attentionState.setTextColor(mContext.getResources().getColor(R.color.w3s_blue_textcolor));
                holder.attentionState.setClickable(true);
                // A fresh listener is installed on each bind and replaces the one from whatever
                // item the recycled row showed before.
                holder.attentionState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String mUrl = PubSubUtil.getPubSubUrl(mContext);
                        // Cancelling the tracked task before creating a new one leaves only the
                        // latest tap's request tracked.
                        MPHttpManager.cancel(mW3PubSubTask);
                        final IW3ProgressDialog dialog = IMDialogFactory.getInstance().createProgressDialog(mContext,
                                IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
                        dialog.show();
                        mW3PubSubTask = new W3PubSubscriptionTask(item,
                                PubSubConstants.PUB_SUB_HANDLER_WHAT, mUrl,
                                getSubscriptionParams(item.pubsubId));
                        // These set the same flag values that onResponse sets on success and on
                        // failure.
                        mW3PubSubTask.setRequestCallBack(new IW3SRequestCallBack() {
                            @Override
                            public void onSuccess(Object response) {
                                item.isSubscribed = true;
                                item.isReceiveMessage = true;
                            }

                            @Override
                            public void onFailed(Object response) {
                                item.isSubscribed = false;
                                item.isReceiveMessage = false;
                            }
                        });
                        // The dialog is dismissed first on both paths; the flags and the toast
                        // then depend on the parsed reply.
                        MPHttpManager.asyncRequest(mW3PubSubTask, new Callback() {
                            @Override
                            public void onResponse(MPHttpResult result) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // The result entity is cast to PublicNumSubscriptionEntity, and a
                                // null entity is handled as a plain failure with the generic
                                // toast.
                                PublicNumSubscriptionEntity subData = (PublicNumSubscriptionEntity) result.getEntity();
                                if (subData != null && subData.isSuccess()) {
                                    item.isSubscribed = true;
                                    item.isReceiveMessage = true;
                                    Utils.showToast(mContext, mContext.getResources()
                                            .getString(R.string.w3s_attention_succ));
                                    // The redraw switches this row to the already-followed look
                                    // because isSubscribed is now true.
                                    notifyDataSetChanged();
                                } else {
                                    item.isSubscribed = false;
                                    item.isReceiveMessage = false;
                                    if (subData == null) {
                                        Toast.makeText(mContext, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
                                    } else {
                                        String errorCode = subData.getErrorCode();
                                        //  是否有订阅号操作权限
                                        if ("HX016".equals(errorCode)) {
                                            Toast.makeText(mContext, R.string.pub_sub_no_permission, Toast.LENGTH_SHORT).show();
                                        } else if (TextUtils.isEmpty(subData.getErrorDesc())) {
                                            Toast.makeText(mContext, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mContext, subData.getErrorDesc(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFailure(Request<?> request, MPHttpException error) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // Transport errors go to the shared handler with the default error
                                // display, followed by a generic failure toast; this path itself
                                // leaves the item flags unchanged.
                                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new
                                        DefaultShowErrorPolicy(mContext));
                                errorHandler.dealException(request, error);
                                notifyDataSetChanged();
                                Toast.makeText(mContext, R.string.w3s_attention_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
            // The last row removes the hidden view (GONE), while the other rows keep its space
            // (INVISIBLE); for example, with 3 items only position 2 collapses it.
            if (i == mItems.size() - 1) {
                holder.hidden.setVisibility(View.GONE);
            } else {
                holder.hidden.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Builds the request body as a JSON string with the current user name, the node id, the locale
     * language, the network type and a fixed resource tag. If put throws, the fields added so far
     * are still serialised and returned.
     */
    private String getSubscriptionParams(final String mNodeId) {
        String account = Commons.getUserName();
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

    @Override
    public int getCount() {
        // Zero when the list is null, which matches the null guard in getView.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Negative or out-of-range positions and a null list return null instead of throwing; for
        // example, with 3 items position 3 gives null.
        if (mItems != null && i <= (mItems.size() - 1) && i >= 0) {
            return mItems.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the data changes.
        return i;
    }

    /**
     * Returns the live list, not a copy; changes made to it show only after notifyDataSetChanged.
     */
    public List<PubsubEntity> getListItems() {
        return mItems;
    }

    /**
     * Adopts the given list by reference, and a null argument keeps the current list.
     */
    public void updateListData(List<PubsubEntity> listData) {
        if (listData != null) {
            mItems = listData;
            notifyDataSetChanged();
        }
    }

    /**
     * Adds to the current list in place, which also changes the list the caller handed in earlier;
     * a null argument is ignored.
     */
    public void appendData(List<PubsubEntity> listData) {
        if (listData != null) {
            mItems.addAll(listData);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the current list in place, which also empties the caller's list it was taken from.
     */
    public void clearData() {
        if (mItems != null) {
            mItems.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Cached child views of one row, kept in the row's tag; cutline is looked up but never changed
     * here.
     */
    static class ViewHolder {
        ImageView webimge;
        ImageView typeimage;
        ImageView topImage;
        TextView tv, attentionState;
        View cutline, hidden;
    }
}
