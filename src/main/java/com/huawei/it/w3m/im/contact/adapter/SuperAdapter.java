package com.huawei.it.w3m.im.contact.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the contact-side list adapters: holds the rows in mDatas (which may be null, meaning no
 * rows) and answers count, item and id from it; subclasses only draw the rows.
 */
public abstract class SuperAdapter<T> extends BaseAdapter {

    protected List<T> mDatas;

    public SuperAdapter() {
    }

    public SuperAdapter(List<T> datas) {
        mDatas = datas;
    }

    /**
     * Keeps the given list itself (null clears the rows) and redraws.
     */
    public void setDatas(List<T> datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return mDatas;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
