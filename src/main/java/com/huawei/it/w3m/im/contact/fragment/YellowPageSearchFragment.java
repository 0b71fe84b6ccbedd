/*
 * Runs a yellow page search by name, shows the results as a paged list, and lets the user narrow
 * them to one department through a side menu. Submitting a query clears the department list and
 * asks for page 1; loading more asks for the page after currPage, and doResponse either replaces
 * or appends rows and then decides whether further paging stays on. The filter button opens the
 * side menu and, for a non-empty query outside department mode, fetches department names; picking
 * one sets deptKey and reruns page 1. Tapping a contact stores its employeeId in a per-language
 * history preference and opens VcardActivity. The handlers share deptKey, isDeptSearch, currPage,
 * isLoadMore and the two request fields, and each request is cancelled before a new one of its
 * kind is sent.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.commom.widget.sidemenu.SideMenuView;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.contact.adapter.YellowPageDeptListAdapter;
import com.huawei.it.w3m.im.contact.adapter.YellowPageListAdapter;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.task.YellowPageDeptRequest;
import com.huawei.it.w3m.im.contact.task.YellowPageSearchRequest;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * yellow page search fragment
 */
public class YellowPageSearchFragment extends Fragment {

    /**
     * Set to the trimmed query on submit; requests read the raw query text from searchView instead
     * of this field.
     */
    private String searchKey = "";
    /**
     * Department filter sent with each search; empty means no filter. It is cleared by a new
     * submit, by any text change and by the side menu header button.
     */
    protected String deptKey = "";
    /**
     * Set to true on each submit; nothing in this class sets it back to false.
     */
    public boolean isSearch = false;

    protected MPSearchView searchView;

    protected Button filterBtn;

    protected XListView xListView;
    
    /**
     * The latest search request; it is cancelled before a replacement is sent, and doResponse
     * reads its total page count.
     */
    private YellowPageSearchRequest w3sYellowPageSearchRequest;
    /**
     * YellowPageDeptRequest
     */
    private YellowPageDeptRequest mYellowPageDeptRequest;
    /**
     * YellowPageListAdapter
     */
    protected YellowPageListAdapter listAdapter;
    /**
     * dialog
     */
    private IW3ProgressDialog pdialog;
    /**
     * SideMenuView
     */
    private SideMenuView fliterSideMenuView;
    /**
     * menu height scale
     */
    private final float FLITER_HSCALE = 0.7f;
    /**
     * menu width scale
     */
    private final float FLITER_WSCALE = 0.85f;
    
    /**
     * deptListAdapter
     */
    private YellowPageDeptListAdapter deptListAdapter;
    
    // 当前页码
    private int currPage = 1;
    // 是否是上拉更多
    private boolean isLoadMore = false;
    /**
     * 是否是部门搜索
     */
    protected boolean isDeptSearch = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int[] display = DisplayUtils.getDisplay(getActivity());
        // The menu takes 0.85 of the first display value and 0.7 of the second, truncated by the
        // int cast; for example 1080 and 1920 give 918 and 1344.
        fliterSideMenuView = new SideMenuView(getActivity(), (int) (display[0] * FLITER_WSCALE),
                (int) (display[1] * FLITER_HSCALE));
        fliterSideMenuView.setHeaderShow(true);

        View convertView = View.inflate(getActivity(), R.layout.w3s_ypage_search_fragment, null);
        searchView = (MPSearchView) convertView.findViewById(R.id.ypage_searchView);
        searchView.setQueryHint(getString(R.string.w3s_search));
        searchView.setQueryTextSize(16);
        searchView.setQueryTextColor(getResources().getColor(R.color.black));
        
        filterBtn = (Button) convertView.findViewById(R.id.w3s_filter_btn);
        filterBtn.setText(R.string.bluepage_filter);
        
        xListView = (XListView) convertView.findViewById(R.id.pull_listview);
        // Both pull actions start off and are turned on only by a response that leaves more pages
        // to fetch.
        xListView.setPullRefreshEnable(false);
        xListView.setPullLoadEnable(false);
        xListView.setEmptyView(convertView.findViewById(R.id.w3_emptyview));
        // setListeners also creates listAdapter, so it must run before any list or request
        // callback can use the adapter.
        setListeners();
        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setListeners() {
    	xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position counts header views, so the header count is subtracted to
				// index the adapter's own items.
				int mPositon = position - xListView.getHeaderViewsCount();
    			ContactEntity contactVO = listAdapter.getItem(mPositon);
                if (null != contactVO) {
                	// The footer entry starts a fresh page-1 search, the same way a submit does.
                	if (listAdapter.isFooterView(contactVO)) {
                		onFooterViewClickListener();
                	} else {
                        // The tapped contact goes into the search history before the card screen
                        // opens.
                        addHistory(contactVO);
                		Intent intent = new Intent(getActivity(), VcardActivity.class);
                		String employeeId = contactVO.employeeId;
                		// The card is opened by employeeId when there is one; otherwise contactsId
                		// is passed as the w3account extra.
                		if (!TextUtils.isEmpty(employeeId)) {
                			intent.putExtra("employeeId", contactVO.employeeId);
						} else {
							intent.putExtra("w3account", contactVO.contactsId);
						}
                		startActivity(intent);		
                	}
                }
			}
		});
    	
        searchView.setOnQueryTextListener(new MPSearchView.OnQueryTextListener() {
            public void onQueryTextSubmit(CharSequence query) {
                // A submit always leaves department mode. An empty trimmed query only shows a
                // toast and sends no request.
                isDeptSearch = false;
                searchKey = query.toString().trim();
                isSearch = true;
                xListView.setPullRefreshEnable(false);
                if (!TextUtils.isEmpty(searchKey)) {
                	onFooterViewClickListener();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.bluepage_search), Toast.LENGTH_SHORT).show();
                }
            }

            public void onQueryTextChange(CharSequence newText) {
            	// The outer handler empties both lists and hides the filter button before
            	// department mode is dropped.
            	YellowPageSearchFragment.this.onQueryTextChange(newText);
            	isDeptSearch = false;
            	if (newText.length() == 0) {
                    xListView.setPullLoadEnable(false);
                    xListView.setPullRefreshEnable(false);
				}
            }
        });
        xListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Refresh reloads page 1 and keeps the current department filter.
                requestYellowPageData(searchView.getQueryText(), 1, deptKey);
            }

            @Override
            public void onLoadMore() {
                // Load-more needs at least one row. It asks for currPage + 1, but currPage itself
                // only advances when a load-more response with data arrives.
                if (listAdapter.getListItems().size() > 0) {
                    requestYellowPageData(searchView.getQueryText(), currPage + 1, deptKey);
                }
            }
        });

        filterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is hidden while the menu is open; the dismiss listener below shows it
                // again.
                v.setVisibility(View.GONE);
                fliterSideMenuView.showAsSide(filterBtn, 0, 0);
                // Department names are fetched only for a non-empty query with no department
                // chosen yet, so reopening the menu after a choice keeps the existing list.
                if (TextUtils.isEmpty(searchView.getQueryText().trim()) == false && isDeptSearch == false) {
                    startYpageDeptTask();
                }
            }
        });

        fliterSideMenuView.getBtnheader().setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // The header button removes the department filter and reruns page 1 for the same
                // query.
                fliterSideMenuView.dismiss();
                deptKey = "";
                requestYellowPageData(searchView.getQueryText(), 1, deptKey);
            }
        });

        fliterSideMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A touch-down on the open menu closes it and sets the filter button from the
                // current row count. Returning false lets the touch pass on.
                if (event.getAction() == MotionEvent.ACTION_DOWN && fliterSideMenuView != null
                        && fliterSideMenuView.isShowing()) {
                    fliterSideMenuView.dismiss();
                    onListViewDataChanged();
                }
                return false;
            }
        });

        fliterSideMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	isDeptSearch = true;
                fliterSideMenuView.dismiss();
                // Menu items are strings whose part before the first comma is the department key;
                // for example "D100,Sales" gives "D100". An empty item leaves deptKey at its
                // previous value.
                String deptItem = (String) parent.getAdapter().getItem(position);  
                deptListAdapter.setSelected(deptItem);
                deptListAdapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(deptItem)) {
            		String[] t = deptItem.split(",");
            		deptKey = t[0];	
            	}
                requestYellowPageData(searchView.getQueryText(), 1, deptKey);
            }

        });
        fliterSideMenuView.setOnDissmissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                filterBtn.setVisibility(View.VISIBLE);
            }
        });
        
        // The adapter starts empty. Its observer re-evaluates the filter button after every data
        // change, so the button stays visible only while the list has rows.
        listAdapter = new YellowPageListAdapter(new ArrayList<ContactEntity>());
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                super.onChanged();
                onListViewDataChanged();
            }
        });
        xListView.setAdapter(listAdapter);
    }

    /**
     * Shows the filter button only for a non-null, non-empty list.
     */
    public void setFilterBtnVisibility(List<ContactEntity> items) {
        if (items != null && items.size() != 0) {
            filterBtn.setVisibility(View.VISIBLE);
        } else {
            filterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the department list, asks for page 1 with no department, and clears deptKey. The
     * button state it then sets reflects the rows still shown, because the new response has not
     * arrived yet.
     */
    protected void onFooterViewClickListener() {
    	if (deptListAdapter != null) {
            deptListAdapter.updateListData(new ArrayList<String>());
        }
        requestYellowPageData(searchView.getQueryText(), 1, "");
        deptKey = "";
        onListViewDataChanged();
    }
    
    /**
     * Uses the adapter count, which may include a footer entry, whereas setFilterBtnVisibility
     * uses the item list passed to it.
     */
    protected void onListViewDataChanged() {
        if (listAdapter != null && listAdapter.getCount() > 0) {
            filterBtn.setVisibility(View.VISIBLE);
        } else {
            filterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Sends method DEPT, the request language and the raw query text. Any earlier department
     * request is cancelled first. The progress dialog is created on first use and shared with
     * search requests.
     */
    private void startYpageDeptTask() {
        MPHttpManager.cancel(mYellowPageDeptRequest);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "DEPT");
        parameters.put("lang", RLUtility.getRequestLang(getActivity()));
        parameters.put("value", searchView.getQueryText());
        mYellowPageDeptRequest = new YellowPageDeptRequest(parameters);
        if (pdialog == null) {
            pdialog = IMDialogFactory.getInstance().createProgressDialog(getActivity(), IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        }
        pdialog.show();
        MPHttpManager.asyncRequest(mYellowPageDeptRequest, new Callback() {

            @Override
            public void onResponse(final MPHttpResult result) {
                if (pdialog != null) {
                    pdialog.dismiss();
                }

                // A null or empty department list leaves the menu's current adapter in place.
                // Otherwise a new adapter replaces the menu content and is kept for later
                // selection and clearing.
                List<String> depts = (List<String>) result.getEntity();
                if (depts == null || depts.isEmpty()) {
                    return;
                }
                deptListAdapter = new YellowPageDeptListAdapter(getActivity(), depts);
                fliterSideMenuView.setAdapter(deptListAdapter);
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                if (pdialog != null) {
                    pdialog.dismiss();
                }
                // Failures are passed to the shared HTTP error handler with its default display
                // policy.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(getActivity()));
                errorHandler.dealException(request, error);
            }
        });
    }
    
    /**
     * Both branches turn paging off, so any edit disables the pull actions until the next
     * response. Both lists are then emptied, which clears the results for the old text.
     */
    protected void onQueryTextChange(CharSequence newText) {
    	deptKey = "";
    	filterBtn.setVisibility(View.GONE);
        if (listAdapter.getListItems().size() > 0) {
            xListView.setPullLoadEnable(false);
            xListView.setPullRefreshEnable(false);
        } else {
            xListView.setPullLoadEnable(false);
            xListView.setPullRefreshEnable(false);
        }
    	if (listAdapter != null) {
            listAdapter.updateListData(new ArrayList<ContactEntity>());
        }
        if (deptListAdapter != null) {
            deptListAdapter.updateListData(new ArrayList<String>());
        }
    }
    
    /**
     * The dialog appears only for page 1; load-more relies on the list's own loading footer.
     * pageNum decides isLoadMore, which doResponse later reads. The previous search request is
     * cancelled before the new one is sent.
     */
    protected void requestYellowPageData(String name, int pageNum, String deptKey) {
        if (pdialog == null) {
            pdialog = IMDialogFactory.getInstance().createProgressDialog(getActivity(), IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        }
        if (pageNum == 1) {	
            pdialog.show();
        }
        isLoadMore = pageNum == 1 ? false : true;
        MPHttpManager.cancel(w3sYellowPageSearchRequest);
        HashMap<String, String> params = YellowPageSearchRequest.getSearchParams(name, pageNum, deptKey);
        w3sYellowPageSearchRequest = new YellowPageSearchRequest(0, params);
        MPHttpManager.asyncRequest(w3sYellowPageSearchRequest, new Callback() {
            public void onResponse(MPHttpResult result) {
                doResponse(result);
            }

            public void onFailure(Request<?> request, MPHttpException error) {
                doFailure(request, error);
            }
        });
    }

    private void doResponse(MPHttpResult result) {
        // A null result or entity leaves the rows and currPage unchanged; the paging and dialog
        // steps below still run.
        if (result != null && result.getEntity() != null) {
            List<ContactEntity> resultData = (List<ContactEntity>) Utils.convertObjectListByClass(
                    (List<?>) result.getEntity(), ContactEntity.class);
            for (ContactEntity contactVO : resultData) {
                contactVO.getFullName();
                contactVO.getPrimaryAndLastDeptName();
            }

            // For load-more, the scroll position is captured before new rows are appended so the
            // same row can be restored afterwards. For example, with 20 items, a count of 20,
            // first visible position 5 and one header, the new cursor is 0 + (5 - 1) = 4, and the
            // list is set to position 5 at the same pixel offset.
            if (isLoadMore) {
                currPage++;
                int adapterCount = listAdapter.getCount();
                int headerCount = xListView.getHeaderViewsCount();
                // 获得当前位置
                int firstVisiblePos = xListView.getFirstVisiblePosition();
                // 计算新数据中对应的位置
                int newCursorPosition = getPositionInNewCursor(listAdapter.getListItems().size(), firstVisiblePos,
                        adapterCount);
                // 获得那个view和listview上方的偏移量，这样就可以让listview在相同位置再次定位
                int offsetY = getOffsetY(firstVisiblePos);
                listAdapter.appendData(resultData);
                xListView.setSelectionFromTop(newCursorPosition + headerCount, offsetY);
            } else {
                // A fresh search replaces all rows, resets currPage to 1 and scrolls to the top
                // when there are results.
                currPage = 1;
                listAdapter.updateListData(resultData);
                if (resultData.size() > 0) {
                    xListView.setSelection(0);
                }
            }
        }

        xListView.stopRefresh();
        xListView.stopLoadMore();
        // With currPage 3 and a total of 3 pages, isNoMore is true, so paging turns off and, if
        // rows exist, the last-page toast appears.
        boolean isNoMore = currPage >= w3sYellowPageSearchRequest.getTotalPage();
        // Paging is also turned off for an empty list or when the adapter holds a footer entry.
        if (listAdapter.getListItems().size() == 0 || listAdapter.hasFooterView() || isNoMore) {
            xListView.setPullLoadEnable(false);
            xListView.setPullRefreshEnable(false);
        } else {
            xListView.setPullLoadEnable(true);
            xListView.setPullRefreshEnable(true);
        }
        if (isNoMore && listAdapter.getCount() != 0) {
            Utils.toast(R.string.w3s_last_page);
        }
        setFilterBtnVisibility(listAdapter.getListItems());
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
    }

    /**
     * Leaves currPage as it was, so retrying load-more asks for the same page again. Unlike
     * doResponse, paging here ignores the total page count.
     */
    private void doFailure(Request<?> request, MPHttpException error) {
        if (pdialog != null) {
            pdialog.dismiss();
        }
        MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(getActivity()));
        errorHandler.dealException(request, error);
        setFilterBtnVisibility(listAdapter.getListItems());
        xListView.stopRefresh();
        xListView.stopLoadMore();
        if (listAdapter.getListItems().size() == 0 || listAdapter.hasFooterView()) {
            xListView.setPullLoadEnable(false);
            xListView.setPullRefreshEnable(false);
        } else {
            xListView.setPullLoadEnable(true);
            xListView.setPullRefreshEnable(true);
        }
        
    }

    /**
     * Empties both adapters, cancels both kinds of request and closes the dialog if it is showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listAdapter != null) {
            listAdapter.updateListData(new ArrayList<ContactEntity>());
        }
        if (deptListAdapter != null) {
        	deptListAdapter.updateListData(new ArrayList<String>());
        }
        if (mYellowPageDeptRequest != null) {
            MPHttpManager.cancel(mYellowPageDeptRequest);
            mYellowPageDeptRequest = null;
        }
        MPHttpManager.cancel(w3sYellowPageSearchRequest);
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
    }

    /**
     * 获得当前的cursor的位置
     */
    private int getPositionInNewCursor(int newCursorCount, int firstVisiblePos, int adapterCount) {
        if (firstVisiblePos == 0) {
            // 说明在此页已经到了最顶端，真实数据从位置1开始
            firstVisiblePos++;
        }
        int headerCount = xListView.getHeaderViewsCount();
        // The result is the number of new items plus the first visible data index without headers;
        // for example, (30 - 20) + (3 - 1) = 12.
        return (newCursorCount - adapterCount) + (firstVisiblePos - headerCount);
    }

    /**
     * 获得当前一个view在listview中的偏移量，可以依据此进行精确定位
     * 
     * @param firstVisiblePos
     * @return
     */
    private int getOffsetY(int firstVisiblePos) {
        // 获得当前显示的第一个view
        View firstVisibleItem;
        // When the list is at the very top, child 1 is measured instead of child 0. The returned
        // top is the pixel offset that setSelectionFromTop restores.
        if (firstVisiblePos == 0) {
            // 因为真实数据在position为1的位置。
            firstVisibleItem = xListView.getChildAt(1);
        } else {
            firstVisibleItem = xListView.getChildAt(0);
        }
        return firstVisibleItem.getTop();
    }
    
    /**
     * The history is a comma-separated list of employee ids, with separate preference keys for
     * Chinese and for other languages.
     */
    private void addHistory(ContactEntity vo) {
        String oldHistory = "";
        if (Commons.getLanguage().equals("zh")) {
            oldHistory = SharedPreferencesUtils.getInstance().getString("Searchhostst");
        } else {
        	oldHistory = SharedPreferencesUtils.getInstance().getString("Searchhostst_en");
        }
        String[] history = oldHistory.split(",");
        // 最多保留5条记录，以逗号分隔
        if (history.length != 0) {
            List<String> allNames = Arrays.asList(history);
            String newHistory = oldHistory;
            // A new id is put at the front. With five or more stored ids, only the first four are
            // kept after it; for example "a,b,c,d,e" plus "f" gives "f,a,b,c,d". An id already
            // present leaves the history unchanged and does not move it to the front.
            if (history.length < 5) {
                // 若不存在搜索词，则加到开头
                if (!allNames.contains(vo.employeeId)) {
                    newHistory = vo.employeeId + "," + oldHistory;
                }
            } else {
                if (!allNames.contains(vo.employeeId)) {
                    newHistory = vo.employeeId + "," + history[0] + "," + history[1]
                            + "," + history[2] + "," + history[3];
                }
            }
            if (Commons.getLanguage().equals("zh")) {
                SharedPreferencesUtils.getInstance().putString("Searchhostst", newHistory);
            } else {
            	SharedPreferencesUtils.getInstance().putString("Searchhostst_en", newHistory);
            }
        }
    }
    
}
