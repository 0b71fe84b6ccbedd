/*
 * Searches contacts. While the query is empty it shows recent search history, and while it is not
 * it shows local database matches. A footer row either clears the history or runs the parent
 * fragment's footer action. isShowHistory and the inherited isSearch flag decide which footer
 * action applies and whether late local results may replace the list. A search key can also arrive
 * from the launching intent, either as a direct extra or inside a w3_bundle_args map, and can be
 * run at once.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnterpriseSearchFragment extends YellowPageSearchFragment {
    private SearchTask searchTask;
    private View footerView;
    private TextView footerText;
    
    /**
     * True while the list shows history; it decides what a footer tap does and which footer text
     * is set.
     */
    private boolean isShowHistory = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupListFooterView();
        serachCotactHistroy();
        // This runs here and again in onResume, so the same intent extras are applied each time
        // the fragment returns to the foreground.
        outSiteAppInvoke();
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        outSiteAppInvoke();
    }
    
    /*
     * 处理外部应用带入的搜索关键字
     */
    private void outSiteAppInvoke() {
        Activity activity = this.getActivity();
        if(null == activity) {
            return;
        }
        Intent intent = activity.getIntent();
        if(null == intent) {
            return;
        }
        String searchKey = null;
        String immediateSearch = null;
        if(intent.hasExtra("w3_bundle_args")) {
            HashMap<?, ?> args = (HashMap<?, ?>) intent.getSerializableExtra("w3_bundle_args");
            Map<String, String> maps = Utils.convertObjectMapByClass(args, String.class, String.class);
            if(null != maps) {
                searchKey = maps.get("searchKey");
                immediateSearch = maps.get("immediateSearch");
            }
        } else {
            searchKey = intent.getStringExtra("searchKey");
            immediateSearch = intent.getStringExtra("immediateSearch");
        }
        if(!TextUtils.isEmpty(searchKey) && null != searchView) {
            searchView.setQuery(searchKey);
            // immediateSearch must be the text true, in any case. The footer action then runs at
            // once and the soft keyboard is hidden.
            if("true".equalsIgnoreCase(immediateSearch)) {
                onFooterViewClickListener();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }
    
    private void setupListFooterView() {
        footerView = View.inflate(getActivity(), R.layout.w3s_contact_list_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.footertext);
    }
    
    @Override
    protected void onQueryTextChange(CharSequence s) {
        // Any edit resets to local mode: the department filter, the submitted-search flag, the
        // filter button and pull refresh are all cleared.
        deptKey = "";
        isSearch = false;
        filterBtn.setVisibility(View.GONE);
        xListView.setPullRefreshEnable(false);
        searchView.getInputTextView().requestFocus();
        // A query of only spaces counts as empty and shows history.
        if(s.toString().trim().length() != 0) {
            isShowHistory = false;
            if(null == searchTask) {
                searchTask = new SearchTask();
            }
            searchTask.execute(0);
        } else {
            isShowHistory = true;
            serachCotactHistroy();
        }
        
    }
    
    /**
     * Removes every occurrence of each given string; for example, O'Neil with ' gives ONeil. A
     * null or empty source returns an empty string, and with no extra strings the source comes
     * back unchanged.
     */
    public String cleanSpecialChar(String srcStr, String... specialStr) {
        String tempStr = "";
        if(StringUtils.isEmptyOrNull(srcStr)) {
            return tempStr;
        } else {
            tempStr = srcStr;
            if(specialStr != null && specialStr.length > 0) {
                for(int i = 0; i < specialStr.length; i++) {
                    tempStr = tempStr.replace(specialStr[i], "");
                }
            }
        }
        return tempStr;
    }
    
    protected void onQueryTextSubmit(CharSequence content) {
        onFooterViewClickListener();
    }
    
    @Override
    protected void onListViewDataChanged() {
        super.onListViewDataChanged();
        // The filter button appears only after a submitted search that returned at least one item.
        if(isSearch && null != listAdapter && listAdapter.getListItems().size() > 0) {
            filterBtn.setVisibility(View.VISIBLE);
        } else {
            filterBtn.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onFooterViewClickListener() {
        // In history mode the footer is the clear-history row: the list is emptied and the stored
        // history for the current language is blanked.
        if(isShowHistory) {
            listAdapter.clearData();
            if(Commons.getLanguage().equals("zh")) {
                SharedPreferencesUtils.getInstance().putString("Searchhostst", "");
            } else {
                SharedPreferencesUtils.getInstance().putString("Searchhostst_en", "");
            }
        } else{
            // Otherwise the parent's action runs first. isSearch is then set so that local
            // SearchTask results arriving later are ignored, and the list and footer are cleared.
            super.onFooterViewClickListener();
            isSearch = true;
            if(null != listAdapter) {
                listAdapter.updateListData(new ArrayList<ContactEntity>());
                listAdapter.removeFooterView();
            }
        }
    }
    
    /**
     * History is stored as comma-separated employee ids, under one key for Chinese and another for
     * other languages. Each id is looked up in the contact database, and ids without a match are
     * skipped. The footer is added only when at least one contact was found.
     */
    private void serachCotactHistroy() {
        ArrayList<ContactEntity> resutlist = new ArrayList<ContactEntity>();
        String serachString;
        if(Commons.getLanguage().equals("zh")) {
            serachString = SharedPreferencesUtils.getInstance().getString("Searchhostst");
        } else {
            serachString = SharedPreferencesUtils.getInstance().getString("Searchhostst_en");
        }
        if(null != serachString && !serachString.trim().equals("")) {
            String[] accouts = serachString.split(",");
            for(String account : accouts) {
                ContactEntity vo = ContactDBHelper.getInstance().findByEmployeeId(account);
                if(vo != null){
                    vo.getFullName();
                    vo.getPrimaryAndLastDeptName();
                    resutlist.add(vo);
                }
            }
        }
        if(null != listAdapter) {
            listAdapter.updateListData(resutlist);
            xListView.setPullLoadEnable(false);
            if(resutlist.size() > 0) {
                listAdapter.addFooterView(footerView);
                footerText.setText(R.string.w3_clear_record);
            }
        }
    }
    
    private class SearchTask extends DBAsyncTask<Integer, Void, List<ContactEntity>> {
        
        private String searchKey;
        
        @Override
        protected void onPreExecute() {
            // The query is captured on the UI thread before work starts, so the background step
            // uses a fixed copy of it.
            searchKey = searchView.getQueryText();
        }
        
        @Override
        protected List<ContactEntity> doInBackground(Integer params) {
            // Single quotes are stripped before the query reaches the database lookup.
            String searchStr = cleanSpecialChar(searchKey, "'");
            return ContactDBHelper.getInstance().findContactsBySearchAndTpye(searchStr, ContactType.CONTACT);
        }
        
        @Override
        protected void onPostExecute(List<ContactEntity> result) {
        	    // Results are dropped once a submitted search has set isSearch, so a slow local
        	    // lookup cannot overwrite the list.
        	    if(listAdapter != null && !isSearch){
        	        listAdapter.updateListData(result);
        	        if(!TextUtils.isEmpty(searchView.getQueryText().trim())){
        	            xListView.setPullLoadEnable(false);
        	            listAdapter.addFooterView(footerView);

        	            // The footer text becomes the enterprise-search prompt only outside
        	            // history mode.
        	            if(!isShowHistory){
        	            	footerText.setText(R.string.w3s_contact_search_in_enterprise);
        	            }
        	        }
        	    }

        }
    }
    
}
