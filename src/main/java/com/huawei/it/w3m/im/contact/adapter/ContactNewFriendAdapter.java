/*
 * Binds new-friend entries to rows showing avatar, name with employee id, department, an origin
 * label and an add button. The button's look and click depend on isMyFriend. For a non-friend, a
 * click converts the entry to a ContactEntity and runs AddFriendTask. On success the task's
 * callback marks that same entry as a friend and refreshes the list, so the row redraws as already
 * added. Every row but the last shows the short divider, and the last shows the long one instead.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactNewFriendEntity;
import com.huawei.it.w3m.im.contact.task.AddFriendTask;

public class ContactNewFriendAdapter extends SuperAdapter<ContactNewFriendEntity> {
    /**
     * Loaded once and reused as the placeholder and error avatar for all rows.
     */
    private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);

    private int addFriendDisableColor;

    private int addFriendEnableColor;

    public ContactNewFriendAdapter() {

        // Both button colours are resolved once here instead of on every bind.
        Resources resources = W3mApp.getInstance().getResources();
        addFriendDisableColor = resources.getColor(R.color.x888888);
        addFriendEnableColor = resources.getColor(R.color.w3s_blue_textcolor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when the list offers no recycled view; recycled views keep
        // their ViewHolder in the tag.
        if (view == null) {
            view = initView();
        }

        final ContactNewFriendEntity contactVO = (ContactNewFriendEntity)getItem(position);

        if (contactVO != null) {
            ViewHolder mViewHolder = (ViewHolder)view.getTag();
            Utils.setImageViewUrlFromBitmap(contactVO.iconUrl, mViewHolder.headPic, defaultImage);
            mViewHolder.nameAndEmployId.setText(contactVO.getNameAndEmployId());
            mViewHolder.department.setText(contactVO.primaryAndLastdeptname);
            // 联系人来源
            if (!contactVO.isFromOutlook) { // 表示来源为添加
                mViewHolder.origin.setText(R.string.w3s_newfriends_from_add);
            } else {
                mViewHolder.origin.setText(R.string.w3s_newfriends_from_outlook);
            }
            // 操作按钮
            if (contactVO.isMyFriend) {
                // 已经是自己的好友，则显示“已添加“
                mViewHolder.addFriendButton.setText(R.string.w3s_already_add);
                // Each branch sets text, colour, background and listener, so nothing from a
                // recycled row's previous entry carries over to the button.
                mViewHolder.addFriendButton.setTextColor(addFriendDisableColor);
                // 清除复用视图上的背景
                mViewHolder.addFriendButton.setBackgroundResource(0);
                // 去除点击事件
                mViewHolder.addFriendButton.setOnClickListener(null);
            } else {
                // 不是自己的好友，则显示“添加”
                mViewHolder.addFriendButton.setText(R.string.w3s_add);
                mViewHolder.addFriendButton.setTextColor(addFriendEnableColor);
                mViewHolder.addFriendButton.setBackgroundResource(R.drawable.w3_search_pubsub_attention);
                // 点击添加好友
                mViewHolder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // contactVO is captured when the row is bound, and each bind replaces the
                        // listener, so a click acts on the entry the row last showed.
                        ContactEntity contact = ContactNewFriendEntity.fromNewFriend(contactVO);
                        final AddFriendTask addFriendTask = new AddFriendTask(W3mApp.getInstance(), contact,
                                new IW3SRequestCallBack() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        // 刷新数据
                                        contactVO.isMyFriend = true;
                                        // The entry inside the adapter's data is changed in place,
                                        // so notifyDataSetChanged redraws this row through the
                                        // already-added branch.
                                        notifyDataSetChanged();
                                    }

                                    // Failure changes nothing, so the button still reads add and
                                    // can be tapped again.
                                    @Override
                                    public void onFailed(Object errorObj) {
                                    }
                                });
                        addFriendTask.setBindDialog(true);
                        addFriendTask.execute();
                    }
                });
            }
            // 分割线
            mViewHolder.spliteLineA.setVisibility(View.GONE);
            // Example: with three entries, rows 0 and 1 show the short line and row 2 the long
            // line; spliteLineA is cleared above because rows are reused.
            int allCount = mDatas.size();
            //最后一条有长线条
            if (position == allCount - 1) {
                mViewHolder.spliteLine.setVisibility(View.GONE);
                mViewHolder.spliteLineA.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.spliteLine.setVisibility(View.VISIBLE);
            }

        }
        return view;
    }

    private View initView() {
        View view = View.inflate(W3mApp.getInstance(), R.layout.contact_newfriend_list_item, null);
        ViewHolder mViewHolder = new ViewHolder();
        mViewHolder.headPic = (ImageView)view.findViewById(R.id.headPic);
        mViewHolder.nameAndEmployId = (TextView)view.findViewById(R.id.nameAndEmployeId);
        mViewHolder.department = (TextView)view.findViewById(R.id.department);
        mViewHolder.origin = (TextView)view.findViewById(R.id.origin);
        mViewHolder.addFriendButton = (TextView)view.findViewById(R.id.addFriendButton);
        mViewHolder.spliteLine = view.findViewById(R.id.splite_line);
        mViewHolder.spliteLineA = view.findViewById(R.id.splite_line_A);

        // getView reads this holder back from the tag instead of searching the row's views again.
        view.setTag(mViewHolder);
        return view;
    }

    class ViewHolder {
        private ImageView headPic;

        private TextView nameAndEmployId;

        private TextView department;

        private TextView origin;

        private TextView addFriendButton;

        private View spliteLine;

        private View spliteLineA;
    }
}
