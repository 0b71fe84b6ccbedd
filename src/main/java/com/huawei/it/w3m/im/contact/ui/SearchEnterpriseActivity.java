/*
 * Runs a paged enterprise contact search and returns the contact the user picks to the calling
 * screen. onCreate builds the views, wires the listeners, and reads the search key, the
 * already-added jid list and the account-check flag from the intent before it requests the first
 * page. startUserSearchTask's callback either replaces or appends userData, advances currPage and
 * shows or hides the load-more footer. The adapter calls onAdd, which either returns the contact
 * at once or first runs a second request to check it; the result is a RESULT_OK intent or a short
 * timed dialog. Both requests are cancelled before they are reissued and again in onDestroy.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.ToastFactory;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.contact.adapter.SearchEnterpriseAdapter;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.task.RequestUserJidRequest;
import com.huawei.it.w3m.im.contact.task.UpdateUserJidRequest;
import com.huawei.it.w3m.im.contact.task.YellowPageSearchRequest;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.NetworkUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Passed to SearchEnterpriseAdapter as its AddListener in initData, so the adapter's add action
 * arrives in onAdd.
 */
public class SearchEnterpriseActivity extends MPFragmentActivity implements SearchEnterpriseAdapter.AddListener {

    /**
     * Extra key under which contact() puts the chosen ContactEntity in the result intent.
     */
    public static final String SELECT_ENTPR_CONT = "select_enterprise_contact_key";
    /**
     * Flag values used only by contact(); any value other than IS_W3S_CONTACT leads to the alert
     * branch.
     */
    private final int IS_W3S_CONTACT = 99;
    private final int NOT_W3S_CONTACT = 100;
    /**
     * Intent extra keys read in initData; a missing CHECK_ACCOUNT counts as true.
     */
    public static final String SEARCH_KEY = "Key_for_search_enterprise";
    public static final String CHECK_ACCOUNT = "check_account";
    private Context mContext;
    private TextView mTitleText;
    private XListView pullToRefreshListView;
    private View emptyView;
    private SearchEnterpriseAdapter listAdapter;
    private MPSearchView searchView;
    private boolean checkAccount = true;
    private String searchKey;
    /**
     * Next page number to request: it starts at 1, is reset to 1 for a new query or a refresh, and
     * goes up by one on every response.
     */
    private int currPage = 1;
    /**
     * Chooses between appending and replacing in the response handler; the footer click and
     * onLoadMore set it to true, and only onRefresh and initData set it back to false.
     */
    private boolean isLoadMore = false;
    /**
     * Rows the adapter shows; a response that is not a load-more replaces this reference with the
     * new page's list.
     */
    private List<ContactEntity> userData = new ArrayList<ContactEntity>();
    private TextView tipTextView;
    private Dialog dialog;
    private YellowPageSearchRequest roomInfoRequest;
    private RequestUserJidRequest requestUserJidRequest;

    /**
     * With IS_W3S_CONTACT, puts the contact in a new intent, sets it as both the activity intent
     * and the RESULT_OK result, then finishes; otherwise it shows the nickname alert and keeps the
     * screen open.
     */
    private void contact(int flag, ContactEntity selectEnterpriseVo) {
        switch (flag) {
            case IS_W3S_CONTACT:
                Intent intent = new Intent();
                intent.putExtra(SELECT_ENTPR_CONT, selectEnterpriseVo);
                setIntent(intent);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                showAlert(selectEnterpriseVo.nickName);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setView must run before setListener and initData because both use the list view and
        // search view it looks up; initPopup builds the dialog that only later callbacks read.
        super.onCreate(savedInstanceState);
        mContext = this;
        setView();
        setListener();
        initData();
        initPopup();
    }

    private void setView() {
        setContentView(R.layout.w3s_search_enterprise_contacts_layout);
        initTitleBar();

        emptyView = findViewById(R.id.empty_view);
        ((TextView) emptyView.findViewById(R.id.w3s_empty_content)).setText(R.string.bluepage_search_result_toast);
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.w3s_empty_img);
        imageView.setImageResource(R.drawable.empty);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        pullToRefreshListView = (XListView) findViewById(R.id.start_chat_ypage_list);
        // Pull-to-refresh is off and load-more is on, but the footer stays hidden until a response
        // brings a full page.
        pullToRefreshListView.setPullRefreshEnable(false);
        pullToRefreshListView.setPullLoadEnable(true);
        pullToRefreshListView.getViewFooter().hide();

        mTitleText.setText(R.string.w3s_select_contact);
        searchView = (MPSearchView) findViewById(R.id.search_enterprise_view);
        searchView.setOnQueryTextListener(new MPSearchView.OnQueryTextListener() {

            @Override
            public void onQueryTextSubmit(CharSequence query) {
                // A submitted query restarts paging at page 1.
                searchKey = query.toString();
                currPage = 1;
                startUserSearchTask(currPage);
            }

            @Override
            public void onQueryTextChange(CharSequence newText) {

            }
        });
        // The input, close button and search layout are disabled, so the shown query is the one
        // set from SEARCH_KEY in initData.
        EditText searchEdit = searchView.getInputTextView();
        searchEdit.setEnabled(false);
        searchView.setCloseEnabled(false);
        searchView.setSearchLayoutVisibility(false);
    }

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar
                .findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }

    private void setListener() {
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
                // A tap on the footer works as load-more; currPage already holds the next page
                // because the last response advanced it.
                if (convertView == pullToRefreshListView.getViewFooter()) {
                    isLoadMore = true;
                    startUserSearchTask(currPage);
                    return;
                }
                // List positions count header rows, so they are removed first; with one header,
                // position 3 maps to adapter item 2.
                ContactEntity contactVO = (ContactEntity) listAdapter.getItem(position - pullToRefreshListView.getHeaderViewsCount());
                Intent intent = new Intent(mContext, VcardActivity.class);
                String employeeId = contactVO.employeeId;
                // The card screen gets employeeId when present and otherwise falls back to
                // contactsId under "w3account".
                if (!TextUtils.isEmpty(employeeId)) {
                    intent.putExtra("employeeId", contactVO.employeeId);
                } else {
                    intent.putExtra("w3account", contactVO.contactsId);
                }
                intent.putExtra("From Share", true);
                startActivity(intent);
            }

        });

        pullToRefreshListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Refresh drops the gathered rows and starts again from page 1 in replace mode.
                userData.clear();
                currPage = 1;
                isLoadMore = false;
                startUserSearchTask(currPage);
            }

            @Override
            public void onLoadMore() {
                isLoadMore = true;
                startUserSearchTask(currPage);

            }
        });

    }

    /**
     * Acts only on a null or empty list: it shows the empty view, hides the list and shows a
     * no-result toast.
     */
    public void showToast(List<ContactEntity> voList) {
        if (voList == null || voList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            pullToRefreshListView.setVisibility(View.GONE);
            ToastFactory.makeText(this, R.string.w3s_no_result).show();
        }
    }

    private void initData() {
        // Contacts whose jids are passed under "jid" are handed to the adapter as already added.
        ArrayList<String> jidList = getIntent().getStringArrayListExtra("jid");
        checkAccount = getIntent().getBooleanExtra(CHECK_ACCOUNT, true);
        listAdapter = new SearchEnterpriseAdapter(this, this);
        listAdapter.setAlreadyAdd(jidList);
        pullToRefreshListView.setAdapter(listAdapter);

        searchKey = getIntent().getStringExtra(SEARCH_KEY);
        searchView.setQuery(searchKey);
        currPage = 1;
        userData.clear();
        isLoadMore = false;
        // Starts the first search for the key passed by the caller.
        startUserSearchTask(currPage);
    }

    /**
     * Builds the alert dialog once, with a centred grey text view, so showAlert can reuse it.
     */
    private void initPopup() {
        tipTextView = new TextView(mContext);
        tipTextView.setTextColor(Color.rgb(140, 140, 140));
        tipTextView.setBackgroundColor(Color.TRANSPARENT);
        tipTextView.setTextSize(16);
        tipTextView.setGravity(Gravity.CENTER);
        dialog = new Dialog(mContext, R.style.w3_widget_dialog_baseDialog);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.context_menu_item_full_normal_bg);
        dialog.setContentView(tipTextView);
    }

    private void startUserSearchTask(final int page) {
        // With no connectivity it returns without sending a request and without any message.
        if (!NetworkUtils.isConnectivityAvailable()) {
            return;
        }
        // Cancels any search still in flight so that only the newest request's callback updates
        // the list.
        MPHttpManager.cancel(roomInfoRequest);
        HashMap<String, String> hashMap = YellowPageSearchRequest.getSearchParams(searchKey, page, null);
        roomInfoRequest = new YellowPageSearchRequest(0, hashMap);

        MPHttpManager.asyncRequest(roomInfoRequest, new Callback() {
            public void onResponse(MPHttpResult result) {
                // The page counter goes up even when the result or its entity is null.
                currPage++;
                List<ContactEntity> voList = new ArrayList<ContactEntity>();
                if (result != null && result.getEntity() != null) {
                    // Load-more appends the new page, resets the adapter and then tries to keep
                    // the user's scroll spot.
                    if (isLoadMore) {
                        voList = Utils.convertObjectListByClass((List) result.getEntity(), ContactEntity.class);
                        userData.addAll(voList);
                        listAdapter.resetData(userData);

                        int adapterCount = listAdapter.getCount();
                        int headerCount = pullToRefreshListView.getHeaderViewsCount();
                        int firstVisiblePos = pullToRefreshListView.getFirstVisiblePosition();
                        // When the adapter count equals userData.size(), this reduces to
                        // firstVisiblePos minus headers, with 0 treated as 1; for example,
                        // position 5 with one header gives 4, and adding the header back below
                        // gives 5.
                        int newCursorPosition = getPositionInNewCursor(userData.size(), firstVisiblePos, adapterCount);
                        int offsetY = getOffsetY(firstVisiblePos, newCursorPosition);
                        // The view is moved only when the page actually added rows.
                        if (voList.size() > 0) {
                            pullToRefreshListView.setSelectionFromTop(newCursorPosition + headerCount, offsetY);
                        }
                    } else {
                        voList = Utils.convertObjectListByClass((List) result.getEntity(), ContactEntity.class);
                        // Replace mode uses the converted list as the new userData and jumps back
                        // to the top when it is not empty.
                        userData = voList;
                        listAdapter.resetData(userData);
                        if (userData.size() > 0) {
                            listAdapter.notifyDataSetChanged();
                            pullToRefreshListView.setSelection(0);
                        }
                    }
                }
                // Treats 20 rows as a full page: 20 or more keeps the footer visible for another
                // page, while fewer (including the empty list left after a null result) hides it.
                if (voList.size() < 20) {
                    pullToRefreshListView.getViewFooter().setVisibility(View.GONE);
                } else {
                    pullToRefreshListView.getViewFooter().setVisibility(View.VISIBLE);
                }
                // Checks the whole gathered list, not just this page, for the empty state.
                showToast(userData);
                // Stops both indicators, since either a refresh or a load-more may have started
                // this request.
                pullToRefreshListView.stopLoadMore();
                pullToRefreshListView.stopRefresh();
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // Reports the error through the default error policy, and attaches the empty view
                // only if the adapter holds no rows.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(mContext));
                errorHandler.dealException(request, error);
                if (listAdapter.getCount() == 0) {
                    pullToRefreshListView.setEmptyView(emptyView);
                }
                pullToRefreshListView.stopLoadMore();
                pullToRefreshListView.stopRefresh();
            }
        });
    }

    @Override
    public void onAdd(ContactEntity vo) {
        // Without the account check, the contact is returned at once, with no self check and no IM
        // lookup.
        if (!checkAccount) {
            contact(IS_W3S_CONTACT, vo);
        } else {
            // Compares contactsId with the current user name in lower case; equals is
            // case-sensitive, so a contactsId in mixed case will not match.
            if (vo.contactsId.equals(Commons.getUserName().toLowerCase(Locale.getDefault()))) {
                Toast.makeText(SearchEnterpriseActivity.this, R.string.share_not_selectself, Toast.LENGTH_SHORT)
                        .show();
            } else {
                checkIsW3sContacts(vo);
            }
        }

    }

    /**
     * Shows the nickname followed by the share_not_w3s text and schedules the dismiss for 1500 ms
     * later on the text view's message queue.
     */
    private void showAlert(String nickName) {
        tipTextView.setText(nickName.concat(getString(R.string.share_not_w3s)));
        tipTextView.postDelayed(runnable, 1500);
        dialog.show();
    }

    //隐藏弹出提示框
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels both requests and the pending dismiss, then closes the dialog before the base
        // teardown.
        MPHttpManager.cancel(roomInfoRequest);
        MPHttpManager.cancel(requestUserJidRequest);
        tipTextView.removeCallbacks(runnable);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * 查询联系人是否为IM用户
     */
    private void checkIsW3sContacts(final ContactEntity contact) {
        // Cancels an earlier check so that only the most recently added contact is resolved.
        MPHttpManager.cancel(requestUserJidRequest);
        requestUserJidRequest = new RequestUserJidRequest(RequestUserJidRequest.getIsIMUrl(contact.contactsId));
        MPHttpManager.asyncRequest(requestUserJidRequest, new Callback() {
            public void onResponse(MPHttpResult result) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                // An empty body does nothing, and a body that fails to parse is only printed, so
                // in both cases no selection is made.
                if (!TextUtils.isEmpty(result.getResult())) {
                    try {
                        JSONObject jsonResult = new JSONObject(result.getResult());
                        String domainName = jsonResult.optString("lastLoginSite");
                        // A contact is returned only when lastLoginDate is non-empty and the jid
                        // built from lastLoginSite and contactsId contains "@"; an empty
                        // lastLoginDate goes straight to the alert.
                        if (!TextUtils.isEmpty(jsonResult.optString("lastLoginDate"))) {
                            String jid = UpdateUserJidRequest.getJid(domainName, contact.contactsId);
                            if (!TextUtils.isEmpty(jid) && jid.contains("@")) {
                                contact(IS_W3S_CONTACT, contact);
                            } else {
                                contact(NOT_W3S_CONTACT, contact);
                            }
                        } else {
                            contact(NOT_W3S_CONTACT, contact);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(mContext));
                errorHandler.dealException(request, error);
            }
        });
    }

    /**
     * Computes (newCursorCount - adapterCount + firstVisiblePos) - headerCount, with a first
     * position of 0 raised to 1; for counts 40 and 40, position 0 and one header, it gives 0.
     */
    private int getPositionInNewCursor(int newCursorCount, int firstVisiblePos, int adapterCount) {
        if (firstVisiblePos == 0) {
            firstVisiblePos = firstVisiblePos + 1;
        }
        int headerCount = pullToRefreshListView.getHeaderViewsCount();
        return (newCursorCount - adapterCount + firstVisiblePos) - headerCount;
    }

    /**
     * Returns the top of the first visible child, or of the second child (index 1) when the list
     * is at position 0; the newCursorPosition argument does not affect the result.
     */
    private int getOffsetY(int firstVisiblePos, int newCursorPosition) {
        View firstVisibleItem;
        if (firstVisiblePos == 0) {
            firstVisibleItem = pullToRefreshListView.getChildAt(1);
        } else {
            firstVisibleItem = pullToRefreshListView.getChildAt(0);
        }
        return firstVisibleItem.getTop();
    }

}
