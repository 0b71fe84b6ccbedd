/*
 * A user-directory search page hosted by StartChatActivity; onAttach casts the host, so any other
 * activity fails there. The query text lives in the activity: initData and onHiddenChanged copy it
 * into the search view and fetch page 1, a submit restarts from page 1, and load-more fetches the
 * next page and appends it. Results from every page build up in userData, and each response hands
 * the whole list to the adapter. Tapping a row passes its jid, name and icon back to the activity
 * and returns to the friend list.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.contact.adapter.UserSearchAdapter;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.task.YellowPageSearchRequest;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YellowPageFragment extends Fragment {
	private XListView pullToRefreshListView;
	private MPSearchView searchView;
	private String searchText;
	/**
	 * 1-based number of the last requested page; raised before a load-more request and lowered
	 * again if it fails, so the next load-more asks for the same page.
	 */
	private int currPage = 1;
	private UserSearchAdapter listAdapter;
	/**
	 * All rows fetched for the current query across pages; cleared whenever a search restarts.
	 */
	private List<ContactEntity> userData;
	/**
	 * True only while the last request was a load-more; decides in onResponse whether to keep the
	 * scroll position or jump to the top, and in onFailure whether to roll back currPage.
	 */
	private boolean isLoadMore = false;
	private StartChatActivity activity;
	private TextView cancelTv;
	/**
	 * Kept so the next search and onDestroy can cancel it.
	 */
	private YellowPageSearchRequest roomInfoRequest;

	public static YellowPageFragment newInstance() {
		return new YellowPageFragment();
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = (StartChatActivity) act;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On being shown again, the activity's query may have changed, so the search restarts from
		// page 1; userData is set up in initData, so this relies on onCreateView having run.
		if (!hidden) {
			searchText = activity.getQueryText();
			searchView.setQuery(searchText);
			userData.clear();
			isLoadMore = false;
			currPage = 1;
			startUserSearchTask(1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(W3mApp.getInstance(),
				R.layout.start_chat_ypage_fm, null);
		searchView = (MPSearchView) view
				.findViewById(R.id.start_chat_ypage_searchView);
		searchView.setQueryHint(getString(R.string.chat_list_search_hint));
		searchView.setQueryTextSize(16);
		cancelTv = (TextView) view.findViewById(R.id.start_chat_ypage_cancel);
		pullToRefreshListView = (XListView) view
				.findViewById(R.id.start_chat_ypage_list);
		pullToRefreshListView.setEmptyView(view
				.findViewById(R.id.start_chat_ypage_list_empty));
		pullToRefreshListView.setPullRefreshEnable(false);
		setListener();
		initData();
		return view;
	}

	private void setListener() {
		searchView.setOnQueryTextListener(new MPSearchView.OnQueryTextListener() {
			@Override
			public void onQueryTextSubmit(CharSequence query) {
				searchText = query.toString();
				// An empty submit only shows a toast and keeps the current results.
				if (!TextUtils.isEmpty(searchText)) {
					userData.clear();
					isLoadMore = false;
					currPage = 1;
					startUserSearchTask(1);
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.bluepage_search),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onQueryTextChange(CharSequence newText) {
			}
		});
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFriendList();
			}
		});
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Relies on each row's tag being a UserSearchAdapter.ViewHolder; a null w3account
				// gives an empty jid.
				UserSearchAdapter.ViewHolder holder = (UserSearchAdapter.ViewHolder) view
						.getTag();
				String jid = "";
				if (holder.w3account != null) {
					jid = XmppUtil.format2SimpleJid(holder.w3account);
				}
				activity.onAddSelected(jid, holder.name,
						holder.icon.getBackground());
				// Clears the shared query so the next time this page is shown it starts empty.
				activity.setQueryText("");
				activity.showFriendList();
			}
		});
		pullToRefreshListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				userData.clear();
				currPage = 1;
				isLoadMore = false;
				startUserSearchTask(currPage);
			}

			@Override
			public void onLoadMore() {
				// When offline, the footer is stopped and currPage stays as it was.
				if (!NetworkUtils.isConnectivityAvailable()) {
					pullToRefreshListView.stopLoadMore();
					return;
				}
				currPage++;
				isLoadMore = true;
				startUserSearchTask(currPage);
			}
		});
	}

	private void initData() {
		userData = new ArrayList<ContactEntity>();
		listAdapter = new UserSearchAdapter(new ArrayList<ContactEntity>());
		pullToRefreshListView.setAdapter(listAdapter);
		searchText = activity.getQueryText();
		searchView.setQuery(searchText);
		currPage = 1;
		userData.clear();
		isLoadMore = false;
		startUserSearchTask(1);

	}

	private void startUserSearchTask(int page) {
		// Offline calls send nothing and leave userData as it is.
		if (NetworkUtils.isConnectivityAvailable()) {
			HashMap<String, String> params = YellowPageSearchRequest
					.getSearchParams(searchText, page, null);
			// Any earlier request is cancelled before its reference is replaced, so only one
			// search is tracked at a time.
			MPHttpManager.cancel(roomInfoRequest);
			roomInfoRequest = new YellowPageSearchRequest(0, params);
			MPHttpManager.asyncRequest(roomInfoRequest, new Callback() {
				@SuppressWarnings({ "unchecked" })
				@Override
				public void onResponse(MPHttpResult result) {
					// A null result or entity leaves the list unchanged, but the loaders below are
					// still stopped.
					if ((result != null) && (result.getEntity() != null)) {
						userData.addAll((List<ContactEntity>) result
								.getEntity());
						if (isLoadMore) {
							int headerCount = pullToRefreshListView
									.getHeaderViewsCount();
							int firstVisiblePos = pullToRefreshListView
									.getFirstVisiblePosition();
							// Example: first visible position 5 and 1 header gives 5 - 1 = 4.
							// The list then selects 4 + 1.
							int newCursorPosition = getPositionInNewCursor(firstVisiblePos);
							// Measured before resetData so it reflects the rows on screen before
							// new data arrives.
							int offsetY = getOffsetY(firstVisiblePos);
							listAdapter.resetData(userData);
							if (userData.size() > 0) {
								// Restoring the first visible row and its pixel offset keeps the
								// view still while rows are appended below.
								pullToRefreshListView.setSelectionFromTop(
										newCursorPosition + headerCount, offsetY);
							}
						} else {
							listAdapter.resetData(userData);
							if (userData.size() > 0) {
								pullToRefreshListView.setSelection(0);
							}
						}
					}

					pullToRefreshListView.stopLoadMore();
					pullToRefreshListView.stopRefresh();
				}

				@Override
				public void onFailure(Request<?> request, MPHttpException error) {
					MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
							new DefaultShowErrorPolicy(getActivity()));
					errorHandler.dealException(request, error);
					if (isLoadMore) {
						// Undoes the increment from onLoadMore so the failed page is requested
						// again.
						currPage--;
					}
					pullToRefreshListView.stopLoadMore();
					pullToRefreshListView.stopRefresh();
				}
			});
		}
	}

	/**
	 * Maps a list position to a data index by removing the header count; position 0 is treated as
	 * 1, so with 1 header it maps to 0.
	 */
	private int getPositionInNewCursor(int firstVisiblePos) {
		int firstVisible = firstVisiblePos;
		if (firstVisiblePos == 0) {
			firstVisible = 1;
		}
		int headerCount = pullToRefreshListView.getHeaderViewsCount();
		return firstVisible - headerCount;
	}

	/**
	 * Pixel top of the row that getPositionInNewCursor picks; at position 0 it takes child 1 to
	 * match that method treating position 0 as 1.
	 */
	private int getOffsetY(int firstVisiblePos) {
		View convertView;
		if (firstVisiblePos == 0) {
			convertView = pullToRefreshListView.getChildAt(1);
		} else {
			convertView = pullToRefreshListView.getChildAt(0);
		}
		return convertView.getTop();
	}

	@Override
	public void onDestroy() {
		// Cancels any pending search so its callback does not touch this fragment's views after it
		// is destroyed.
		MPHttpManager.cancel(roomInfoRequest);
		super.onDestroy();
	}
}
