/*
 * Feeds a two-level expandable list: each LocationEntity in groups is a country, and its
 * childrenList holds the cities. Rows reuse the given view or inflate a plain platform text row,
 * show the name in Chinese or English, and use the selected colour when their codes match
 * countryCode and cityCode. The setters only store the list and codes, so callers must call
 * notifyDataSetChanged to redraw.
 */
package com.huawei.it.w3m.im.contact.task;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.contact.entity.LocationEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Countries (groups) and their cities (children) for the hotline location picker; the country
 * and city currently chosen are shown highlighted. Names follow the request language.
 */
public class HotlineLocationAdapter extends BaseExpandableListAdapter {

    private static final int SELECTED_COLOR = Color.rgb(0x1E, 0x6F, 0xD9);

    private static final int NORMAL_COLOR = Color.rgb(0x33, 0x33, 0x33);

    private final Context mContext;

    private List<LocationEntity> groups = new ArrayList<LocationEntity>();

    private String cityCode;

    private String countryCode;

    public HotlineLocationAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the given list itself; callers refresh with notifyDataSetChanged.
     */
    public void setGroup(ArrayList<LocationEntity> group) {
        // A null list becomes an empty one, so the count and getters never read a null list.
        groups = group == null ? new ArrayList<LocationEntity>() : group;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A country with a null childrenList counts as having no cities.
        List<LocationEntity> children = groups.get(groupPosition).childrenList;
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).childrenList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, and hasStableIds returns false, so the list does not rely on them
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reused views are TextViews of the same kind, since the platform row layouts used here
        // have a TextView as their root.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        LocationEntity country = groups.get(groupPosition);
        view.setText(getName(country));
        // TextUtils.equals treats two nulls as equal, so a country with a null ccCode is
        // highlighted while no country code is set.
        view.setTextColor(TextUtils.equals(country.ccCode, countryCode) ? SELECTED_COLOR : NORMAL_COLOR);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        LocationEntity country = groups.get(groupPosition);
        LocationEntity city = country.childrenList.get(childPosition);
        // Children sit one step further in than their country.
        int indent = (int) (48 * mContext.getResources().getDisplayMetrics().density);
        // The indent is set on every call because reused views may come from another row; at
        // density 2 it is 96 px.
        view.setPadding(indent, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setText(getName(city));
        // A city is highlighted only under the chosen country, so the same city code under another
        // country stays in the normal colour.
        boolean selected = TextUtils.equals(country.ccCode, countryCode) && TextUtils.equals(city.ccCode, cityCode);
        view.setTextColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
        return view;
    }

    private String getName(LocationEntity location) {
        // Only an exact "zh" picks the Chinese name; any other value, null included, shows the
        // English name.
        return "zh".equals(RLUtility.getRequestLang(mContext)) ? location.nameZh : location.nameEn;
    }
}
