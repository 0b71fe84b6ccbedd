/*
 * Shows a department or group as one list: a header row, the managers, a second header row, then
 * the colleagues in sorted-letter order. setData copies the two lists into this adapter's own
 * lists, and getCount, getItemViewType and getItem all map a list position onto those lists with
 * the same arithmetic. getView picks the row type, reuses or inflates the matching layout through
 * getConvertView, and fills it with setManagerData, setDividerData or setColleagueData. A
 * colleague row decides whether to show its index letter and separator by looking at the rows
 * above and below it.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ColleagueEntity;
import com.huawei.w3.mobile.core.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DepartmentAdapter extends BaseAdapter
{

    /**
     * The three row types are 0, 1 and 2, matching the three types reported by getViewTypeCount.
     */
    private static final int MANAGER = 0;

    private static final int COLLEAGUE = MANAGER + 1;

    private static final int DIVIDE = COLLEAGUE + 1;

    /**
     * Selects group wording instead of department wording for the header rows.
     */
    private boolean customGroup = false;

    public DepartmentAdapter(boolean customGroup) {
        this.customGroup = customGroup;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type decides which holder class sits in the view's tag, so the cast below matches
        // the layout getConvertView inflated for that type.
        int type = getItemViewType(position);
        View view = getConvertView(convertView, type, parent);
        if (type == MANAGER) {
            ManagerHolder holder = (ManagerHolder) view.getTag();
            setManagerData(position, holder);
        }
        else if (DIVIDE == type) {
            DividerHolder holder = (DividerHolder) view.getTag();
            setDividerData(position, holder);
        }
        else {
            ColleagueHolder holder = (ColleagueHolder) view.getTag();
            setColleagueData(position, holder);
        }
        return view;
    }

    // bitmap
    public void setImageViewUrlFromBitmap(String uri, ImageView imageView) {
        BitmapPool glidePool = Glide.get(W3mApp.getInstance()).getBitmapPool();
        Glide.with(W3mApp.getInstance()).load(uri).bitmapTransform(new CropCircleTransformation(glidePool))
                .placeholder(defaultDrawable).error((defaultDrawable)).into(imageView);
    }

    /**
     * Position 0 gets the manager header only when there are managers. With no managers, position
     * 0 is the only header and it gets the colleague label.
     */
    private void setDividerData(int position, DividerHolder holder) {
        // divide
        if (position == 0 && managers.size() > 0) {
            if (customGroup) {
                holder.tv.setText(R.string.contact_organization_group_manager);
            }
            else {
                holder.tv.setText(R.string.contact_organization_dept_manager);
            }
        }
        else {
            if (customGroup) {
                holder.tv.setText(R.string.contact_organization_group_member);
            }
            else {
                holder.tv.setText(R.string.contact_organization_dept_colleauge);
            }
        }
    }

    /**
     * The name falls back to the account when fullName is null.
     */
    private void setManagerData(int position, ManagerHolder holder) {
        ColleagueEntity entity = getItem(position);
        if (entity != null) {
            holder.nameTxt.setText((entity.fullName == null ? entity.account : entity.fullName));
            holder.departmentTxt.setText(entity.primaryAndLastdeptname);
            Utils.setImageViewUrl(entity.iconUrl, holder.imageView, defaultDrawable);
            // The last manager sits at position managers.size(), for example position 2 with two
            // managers, and it hides its separator. INVISIBLE keeps the row height unchanged.
            if (position == managers.size())
                holder.line.setVisibility(View.INVISIBLE);
            else
                holder.line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the index letter only on the first colleague of each letter group, and shows the inner
     * separator only when the next row has the same letter.
     */
    private void setColleagueData(int position, ColleagueHolder holder) {
        // 换行标识
        String beforeUpFullName = null;
        if ((position - 1) < 0) {
            beforeUpFullName = null;
        }
        else {
            // For the first colleague, the previous row is a header, so getItem returns null and
            // reading sortLetterName throws. The catch leaves the value null, so that colleague
            // always shows its letter.
            try {
                beforeUpFullName = this.getItem(position - 1).sortLetterName;
            }
            catch (Exception e) {
            }
        }
        String beforeDownFullName = null;
        try {
            beforeDownFullName = (position + 1 >= getCount()) ? null : this.getItem(position + 1).sortLetterName;
        }
        catch (Exception e) {
        }
        ColleagueEntity entity = getItem(position);
        if (entity != null) {
            if (!TextUtils.isEmpty(entity.sortLetterName) && !entity.sortLetterName.equals(beforeUpFullName)) {
                holder.indexTxt.setText(entity.sortLetterName);
                holder.indexTxt.setVisibility(View.VISIBLE);
            }
            else {
                holder.indexTxt.setVisibility(View.GONE);
            }
            // lineA is reset on every bind because recycled views may carry it from an earlier
            // last row.
            holder.lineA.setVisibility(View.GONE);
            // Only the final row of the list shows lineA in place of the normal separator.
            if (position + 1 == getCount()) {
                holder.line.setVisibility(View.GONE);
                holder.lineA.setVisibility(View.VISIBLE);
            }
            else if (!TextUtils.isEmpty(entity.sortLetterName) && entity.sortLetterName.equals(beforeDownFullName)) {
                holder.line.setVisibility(View.VISIBLE);
            }
            else {
                holder.line.setVisibility(View.GONE);
            }
            setImageViewUrlFromBitmap(entity.iconUrl, holder.imageView);
            holder.indexTxt.setClickable(false);
            holder.indexTxt.setOnClickListener(null);
            holder.nameTxt.setText(entity.fullName);
            holder.departmentTxt.setText(entity.primaryAndLastdeptname);
        }
    }

    /**
     * Inflates and tags a new view only when none is recycled. A recycled view is returned as is,
     * which works because the list recycles views per type reported by getItemViewType.
     */
    private View getConvertView(View convertView, int type, ViewGroup parent) {
        View view;
        if (convertView == null) {
            if (type == MANAGER) {
                ManagerHolder holer = new ManagerHolder();
                view = LayoutInflater.from(W3mApp.getInstance()).inflate(R.layout.contact_department_activity_head,
                        parent, false);
                holer.imageView = (ImageView) view.findViewById(R.id.imageView);
                holer.nameTxt = (TextView) view.findViewById(R.id.nameTextView);
                holer.departmentTxt = (TextView) view.findViewById(R.id.departmentTextView);
                holer.line = view.findViewById(R.id.line);
                view.setTag(holer);
            }
            else if (DIVIDE == type) {
                DividerHolder holder = new DividerHolder();
                view = LayoutInflater.from(W3mApp.getInstance()).inflate(R.layout.contact_department_divider, parent,
                        false);
                holder.tv = (TextView) view.findViewById(R.id.contact_department_divider);
                view.setTag(holder);
            }
            else {
                view = LayoutInflater.from(W3mApp.getInstance())
                        .inflate(R.layout.contact_list_item, parent, false);
                ColleagueHolder viewHolder = new ColleagueHolder();
                viewHolder.indexTxt = (TextView) view.findViewById(R.id.indextTextView);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                viewHolder.nameTxt = (TextView) view.findViewById(R.id.nameTextView);
                viewHolder.departmentTxt = (TextView) view.findViewById(R.id.departmentTextView);
                viewHolder.line = view.findViewById(R.id.line);
                viewHolder.lineA = view.findViewById(R.id.lineA);
                view.setTag(viewHolder);
            }
        }
        else {
            view = convertView;
        }
        return view;
    }

    // 获取首字母的所在的项
    public int getPositionForSection(String sortLetterName) {
        if (StringUtils.isEmptyOrNull(sortLetterName) || colleagues == null)
            return -1;
        for (int i = 0; i < colleagues.size(); i++) {
            ColleagueEntity clqvo = colleagues.get(i);
            if (!StringUtils.isEmptyOrNull(clqvo.sortLetterName) && clqvo.sortLetterName.contains(sortLetterName))
                return i;
        }
        return -1;
    }

    class ManagerHolder
    {

        ImageView imageView;

        TextView nameTxt;

        TextView departmentTxt;

        View line;
    }

    class ColleagueHolder
    {

        TextView indexTxt;

        ImageView imageView;

        TextView nameTxt;

        TextView departmentTxt;

        View line;

        View lineA;
    }

    class DividerHolder
    {

        TextView tv;
    }

    /**
     * Loaded once per adapter and reused as the placeholder and error image for every avatar.
     */
    Drawable defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);

    /**
     * 管理者列表
     */
    private final List<ColleagueEntity> managers = new ArrayList<ColleagueEntity>();

    /**
     * 成员列表
     */
    private final List<ColleagueEntity> colleagues = new ArrayList<ColleagueEntity>();

    /**
     * 设置数据
     * 
     * @param data
     */
    public void setData(DepartmentData data) {
        // Clearing first means null data, or a null list inside it, leaves that part empty instead
        // of keeping stale entries.
        this.managers.clear();
        this.colleagues.clear();
        if (data != null) {
            if (data.managers != null)
                this.managers.addAll(data.managers);
            if (data.colleagues != null)
                this.colleagues.addAll(data.colleagues);
        }
        notifyDataSetChanged();
    }

    public int getManagerCount() {
        return managers != null ? managers.size() : 0;
    }

    @Override
    public int getCount() {
        // With 2 managers and 3 colleagues: 2+1 header, plus 3+1 header, gives 7 rows. With no
        // managers and 3 colleagues it gives 4 rows. With both lists empty there are 0 rows, not
        // even a header.
        int count = 0;
        int managerCount = managers.size();
        int colleagueCount = colleagues.size();
        count = managerCount + colleagueCount;
        if (count == 0)
        {
            return 0;
        }
        count = managerCount > 0 ? managerCount + 1 : managerCount;
        return count += colleagueCount + 1;
    }

    @Override
    public ColleagueEntity getItem(int position) {
        // Position 0 and the colleague header row both return null, so callers must handle null.
        ColleagueEntity colleagueEntity = null;
        if (position != 0) {
            int managerCount = managers.size();
            // 是否是领导条目
            // Y:返回领导条目
            if (position <= managerCount) {
                colleagueEntity = managers.get(position - 1);
            }else if(managerCount > 0 && position == managerCount + 1){
                
            }
            // N:返回同事条目
            else {
                // With 2 managers, position 4 maps to colleague 4-2-2=0, skipping the first
                // header, two managers and the second header. With no managers, position 1 maps to
                // colleague 0.
                int index = (managerCount > 0) ? (position - managerCount - 2) : (position - 1);
                if (index < colleagues.size()) {
                    colleagueEntity = colleagues.get(index);
                }
            }
        }
        return colleagueEntity;
    }

    @Override
    public int getViewTypeCount() {
        // BaseAdapter reports one type, so this gives 3, covering MANAGER, COLLEAGUE and DIVIDE.
        return super.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The boundaries here must match getItem and getCount. For example, with 2 managers,
        // positions 0 and 3 are headers and positions 1 to 2 are managers.
        if (position == 0) {
            return DIVIDE;
        }
        // 是否是领导条目
        int managerCount = managers.size();
        if (position <= managerCount) {
            return MANAGER;
        }
        else if (managerCount > 0 && position == managerCount + 1) {
            return DIVIDE;
        }
        return COLLEAGUE;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class DepartmentData
    {

        public List<ColleagueEntity> managers;

        public List<ColleagueEntity> colleagues;

        /**
         * True when both lists are null or empty. Any manager or any colleague makes it false.
         */
        public boolean isEmpty() {
            boolean isEmpty = false;
            if (managers == null) {
                isEmpty = (colleagues == null || colleagues.isEmpty()) ? true : false;
            }
            else {
                isEmpty = (managers.isEmpty() && (colleagues == null || colleagues.isEmpty())) ? true : false;
            }
            return isEmpty;
        }
    }

}
