/*
 * The caller supplies the tiles, including the add and remove tiles, through setData, and getView
 * draws each tile by its Member type. flag switches between normal mode and edit mode. In edit
 * mode the +/− signs are hidden but keep their space, and a delete mark appears on every member
 * except the signed-in user. deleteMember runs DeductMemberTask for this adapter's conversation
 * and reports the removed account, not the task result, to the optional callback.
 */
package com.huawei.it.w3m.im.chat.adapter;

import android.content.Context;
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
import com.huawei.it.w3m.im.chat.entity.Member;
import com.huawei.it.w3m.im.chat.task.DeductMemberTask;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * Member grid of a chat's details: member tiles, then the add (+) and remove (-) tiles. In edit
 * mode (entered with showControlButton(false)) the add/remove tiles are hidden, every other member
 * carries a delete mark, and deleteMember removes that member from the room.
 */
public class MemberAdapter extends BaseAdapter {

    private static final String SIGN_PLUS = "+";

    /**
     * The text drawn on the remove tile.
     */
    private static final String SIGN_DEDUCT = "\u2212";

    private final Context mContext;

    /**
     * The room that deleteMember removes members from.
     */
    private final String conversationId;

    private final IW3SRequestCallBack deleteCallBack;

    /**
     * Never null: setData replaces null with an empty list. The caller's list is stored as given,
     * not copied.
     */
    private List<Member> members = new ArrayList<Member>();

    /**
     * True in edit mode.
     */
    private boolean flag;

    private final Drawable defaultHead;

    /**
     * @param deleteCallBack told the account of a removed member, or of a failed removal; may be
     *                       null
     */
    public MemberAdapter(Context context, String conversationId, IW3SRequestCallBack deleteCallBack) {
        this.mContext = context;
        this.conversationId = conversationId;
        this.deleteCallBack = deleteCallBack;
        this.defaultHead = context.getResources().getDrawable(R.drawable.chat_default_head);
    }

    /**
     * Replaces the tiles and redraws the grid at once.
     */
    public void setData(ArrayList<Member> data) {
        members = data == null ? new ArrayList<Member>() : data;
        notifyDataSetChanged();
    }

    /**
     * false enters edit mode, true leaves it.
     */
    public void showControlButton(boolean show) {
        // Inverted because flag means edit mode, which is the mode where the controls are hidden.
        flag = !show;
        notifyDataSetChanged();
    }

    public boolean getFlag() {
        return flag;
    }

    /**
     * Removes a member from the room; the details screen redraws from the stored room once the
     * removal is saved. The user's own tile has no delete mark and is not removed here.
     */
    public void deleteMember(final String contactsId) {
        // An empty account or the user's own account does nothing, with no task and no callback.
        if (TextUtils.isEmpty(contactsId) || isMe(contactsId)) {
            return;
        }
        // The inner callback passes on the member's account instead of the task's result, so the
        // outer callback learns which member it was.
        new DeductMemberTask(mContext, conversationId, contactsId, new IW3SRequestCallBack() {
            @Override
            public void onSuccess(Object result) {
                if (deleteCallBack != null) {
                    deleteCallBack.onSuccess(contactsId);
                }
            }

            @Override
            public void onFailed(Object result) {
                // The user always sees a short toast on failure, even when no outer callback was
                // given.
                Toast.makeText(mContext, R.string.error_deduct_member_fail, Toast.LENGTH_SHORT).show();
                if (deleteCallBack != null) {
                    deleteCallBack.onFailed(contactsId);
                }
            }
        }).execute();
    }

    /**
     * The account is compared without regard to case. A null signed-in name matches no one, so
     * every member then gets a delete mark in edit mode.
     */
    private static boolean isMe(String account) {
        String me = Commons.getUserName();
        return me != null && me.equalsIgnoreCase(account);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Member getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; ids are not stable across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_member_griditem, parent, false);
            holder = new ViewHolder();
            holder.head = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.sign = (TextView) convertView.findViewById(R.id.chat_member_sign);
            holder.delete = convertView.findViewById(R.id.chat_member_delete);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Member member = getItem(position);
        // Every part is reset first, because a recycled tile can carry the head, sign or delete
        // mark of the tile it showed before.
        holder.head.setVisibility(View.GONE);
        holder.sign.setVisibility(View.GONE);
        holder.delete.setVisibility(View.GONE);
        holder.name.setText("");
        switch (member.getType()) {
            case USER:
                ContactEntity user = member.getUser();
                holder.head.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(user.iconUrl)) {
                    // The contact is asked to generate its icon address before that address is
                    // read.
                    user.generateIconUrl();
                }
                Utils.setImageViewUrlFromBitmap(user.iconUrl, holder.head, defaultHead);
                holder.name.setText(TextUtils.isEmpty(user.name) ? user.contactsId : user.name);
                // Only members other than the signed-in user get the delete mark, and only in edit
                // mode.
                if (flag && !isMe(user.contactsId)) {
                    holder.delete.setVisibility(View.VISIBLE);
                }
                break;
            case PLUS:
                holder.sign.setText(SIGN_PLUS);
                // INVISIBLE, not GONE, keeps the tile's space, so the grid does not shift when
                // edit mode toggles.
                holder.sign.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
                break;
            case DEDUCT:
                holder.sign.setText(SIGN_DEDUCT);
                holder.sign.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
                break;
            // NONE tiles end here and stay blank after the reset above.
            default:
                break;
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView head;
        TextView sign;
        View delete;
        TextView name;
    }
}
