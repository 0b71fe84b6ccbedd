/*
 * Adapter for a ListView that either serves items from its own list or forwards every call to a
 * wrapped BaseAdapter. When a wrapped adapter is set, the count, item, id and view all come from
 * it. Otherwise the count and item come from the list, the id is the position, and getView returns
 * null here, so views in that mode come from a subclass override.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView的Adapter封装类
 */
public class MPListAdapter<T> extends BaseAdapter {
    protected final String LOG_TAG = this.getClass().getSimpleName();

    private Context context;

    /**
     * 存放列表元素数据对象的List
     */
    private List<T> items = null;

    /**
     * 提供给多类型控件或者多种状态样式控件的列表使用
     */
    private BaseAdapter adapter = null;

    /**
     * 直接List作为元素来源的列表使用
     *
     * @param context 上下文对象
     * @param items   元素数据List
     */
    public MPListAdapter(Context context, List<T> items) {
        this.context = context;
        // A null list is replaced by an empty ArrayList, so a fresh list-mode adapter reports a
        // count of zero instead of failing.
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<T>();
        }
    }

    /**
     * 提供给多状态样式控件的列表部分使用
     *
     * @param context 上下文对象
     * @param adapter 适配器对象
     */
    public MPListAdapter(Context context, BaseAdapter adapter) {
        this.context = context;
        // The items field stays null here, so getListItems returns null until updateListData or
        // setItems supplies a list, and even then the wrapped adapter still answers every
        // accessor.
        this.adapter = adapter;
    }

    @Override
    public int getCount() {

        // The wrapped adapter wins; the list size is used only without one, and 0 covers a list
        // that setItems set to null.
        return adapter != null ? adapter.getCount() : (items != null ? items.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // In list mode an out-of-range position throws, as List.get does.
        return adapter != null ? adapter.getItem(position) : items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return adapter != null ? adapter.getItemId(position) : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter != null ? adapter.getView(position, convertView, parent) : null;
    }

    /**
     * 更新数据并通知刷新
     *
     * @param items 数据
     */
    public void updateListData(List<T> items) {
        // A null argument is ignored, keeping the old data and skipping the refresh.
        if (items != null) {
            this.items = items;
            this.notifyDataSetChanged();
        }
    }

    /**
     * 设置数据
     * 需要在外调用更新view时调用.
     *
     * @param items 数据
     */
    protected void setItems(List<T> items) {
        // Unlike updateListData, this accepts null and does not call notifyDataSetChanged.
        this.items = items;
    }

    public List<T> getListItems() {
        return items;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }
}
