/*
 * Lists department names, each with a checkbox, and keeps a single selection as a string. A row is
 * ticked exactly when its name equals the selected value. setSelected does not refresh the list
 * itself, so rows change only on their next bind.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.widget.MPListAdapter;

import java.util.List;

public class YellowPageDeptListAdapter extends MPListAdapter<String> {
    /**
     * Empty means nothing is selected; TextUtils.isEmpty treats a null passed to setSelected the
     * same way.
     */
    private String selected = "";

    public YellowPageDeptListAdapter(Context context, List<String> listItems) {
        super(context, listItems);
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    static class ViewHolder {
        TextView deptNameTxt;
        CheckBox deptCheckBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(W3mApp.getInstance(), R.layout.bluepage_fliter_item, null);
            viewHolder.deptNameTxt = (TextView) convertView.findViewById(R.id.bluepage_fliter_item_tv);
            viewHolder.deptCheckBox = (CheckBox) convertView.findViewById(R.id.bluepage_fliter_item_cb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.deptNameTxt.setText(getListItems().get(position));
        if (!TextUtils.isEmpty(selected)) {
            // Both branches set the box explicitly, because row views are recycled. With "B"
            // selected among "A", "B" and "C", only the second row is ticked.
            if (selected.equals(getListItems().get(position))) {
                viewHolder.deptCheckBox.setChecked(true);
            } else {
                viewHolder.deptCheckBox.setChecked(false);
            }
        } else {
            // reset the check state of a recycled item view
            viewHolder.deptCheckBox.setChecked(false);
        }
        return convertView;
    }

}
