/*
 * Searches the local contact database as the user types and shows the matches in a list; tapping a
 * match opens VcardActivity with that contact's contactsId under "w3account". Each search is a
 * LocalSearchTask: it reads the query text on the UI thread, queries ContactDBHelper for
 * DEPARTMENT entries in the background, then gives the result to the shared adapter. A new task
 * starts when the screen is created and on every submit or text change. A null or empty result is
 * replaced by an empty list.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.contact.adapter.LocalContactAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <搜索界面>
 */
public class LocalSearchActivity extends MPFragmentActivity
{
    // 搜索结果列表
    private ListView lv;
    
    // 搜索框
    private MPSearchView search;
    
    // 本地搜索适配器
    private LocalContactAdapter adapter;
    
    // 本地搜索Task
    private LocalSearchTask localSearchTask;
    
    /**
     * 创建界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_search);
        
        init();
        
        initListener();
    }
    
    /**
     * 控件初始化
     */
    private void init()
    {
        lv = (ListView)findViewById(R.id.local_listview);
        // The adapter starts with no data; the first LocalSearchTask fills it.
        adapter = new LocalContactAdapter(null);
        lv.setAdapter(adapter);
        
        // 设置搜索SearchView
        search = (MPSearchView)findViewById(R.id.local_search);
        search.setQueryTextSize(16);
        search.setQueryHint(getResources().getString(R.string.w3s_search));
        
        // 执行本地通讯录查询的Task
        localSearchTask = new LocalSearchTask();
        // Runs one search with whatever text the search view holds at creation, so the list is
        // filled before the user types.
        localSearchTask.execute();
    }
    
    /**
     * 控件的事件监听初始化
     */
    private void initListener()
    {
        // 搜索框的查询监听
        search.setOnQueryTextListener(new MPSearchView.OnQueryTextListener()
        {
            
            @Override
            public void onQueryTextSubmit(CharSequence query)
            {
                // AsyncTask只能执行一次，每次查询新建Task
                localSearchTask = new LocalSearchTask();
                localSearchTask.execute();
            }
            
            @Override
            public void onQueryTextChange(CharSequence newText)
            {
                // Earlier tasks are not cancelled, so the task whose onPostExecute runs last
                // decides what the list shows.
                localSearchTask = new LocalSearchTask();
                localSearchTask.execute();
            }
        });
        
        // 列表按项点击事件，跳转详情页
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter holds ContactEntity items, and only their contactsId is passed on to
                // the card screen.
                ContactEntity vo = (ContactEntity)adapter.getItem(position);
                Intent intent = new Intent(LocalSearchActivity.this, VcardActivity.class);
                intent.putExtra("w3account", vo.contactsId);
                startActivity(intent);
            }
        });
    }
    
    // 数据Task，负责后台执行数据查询
    private class LocalSearchTask extends AsyncTask<Integer, Void, List<ContactEntity>>
    {
        private String queryText;
        
        @Override
        protected void onPreExecute()
        {
            // The query is read here on the UI thread and kept in a field, because doInBackground
            // must not touch views; later edits do not change this task's query.
            queryText = search.getQueryText();
        }
        
        @Override
        protected List<ContactEntity> doInBackground(Integer... params)
        {
            // Only contacts of the DEPARTMENT type that match the query text are returned.
            return ContactDBHelper.getInstance().findContactsBySearchAndTpye(queryText, ContactType.DEPARTMENT);
        }
        
        @Override
        protected void onPostExecute(List<ContactEntity> result)
        {
            // Null and empty results both become an empty list, so the adapter is never given
            // null.
            if (result != null && !result.isEmpty())
            {
                adapter.setDatas(result);
            }
            else
            {
                adapter.setDatas(new ArrayList<ContactEntity>());
            }
        }
    }
}
