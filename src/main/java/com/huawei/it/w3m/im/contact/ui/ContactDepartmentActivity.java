/*
 * Shows the members of a department or custom group, with managers split out from the colleague
 * list, and filters them by typed text. onCreate reads the intent extras, builds the views, wires
 * the listeners, then registers a DB observer and starts LoadTask. LoadTask reads the local DB
 * through loadDataFromDb, shows any result, and then may refresh from the network through
 * loadDepartmentDataFromNet. Later database changes (via DepartmentObserver) and typed text (via
 * performQuery) both rerun loadDataFromDb through a shared DepartmentTask that replaces the
 * adapter data. loadDataFromDb may fill in departmentCode and managerEmployee from the signed-in
 * user's record, so it must run before the network step reads departmentCode.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.db.core.IMDbObserver;
import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.IMLetterView;
import com.huawei.it.w3m.im.commom.widget.W3SLetterBar;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.contact.adapter.DepartmentAdapter;
import com.huawei.it.w3m.im.contact.adapter.DepartmentAdapter.DepartmentData;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ColleagueEntity;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.organization.OrganizationInitializer;
import com.huawei.it.w3m.im.contact.organization.db.ColleagueDBHelper;
import com.huawei.it.w3m.im.contact.task.UpdateCustomGroupRequest;
import com.huawei.it.w3m.im.contact.task.UpdateDepartmentRequest;
import com.huawei.it.w3m.im.contact.task.UpdateUserMsgRequest;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.exception.MPBaseException;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.DisplayUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * 父部门详情以及同事
 */
public class ContactDepartmentActivity extends MPFragmentActivity {

    /**
     * Intent extra keys: a boolean for custom-group mode, the group title, the department or group
     * code, and a comma-separated list of manager accounts.
     */
    public static final String CUSTOM_GROUP = "customGroup";

    public static final String CUSTOM_GROUP_NAME = "customGroupName";

    public static final String DEPT_CODE = "deptCode";

    public static final String MANAGER_ACCOUNT = "managerAccount";

    private Context mContext;

    private EditText searchView;

    private W3SLetterBar mpLetterView;

    private ListView contactListView;

    private ImageView deleteView;

    private TextView emptyalter;

    private TextView hintView;

    private DepartmentTask departmentTask;

    private DepartmentAdapter contactAdapter;

    private DepartmentObserver departmentObserver;

    /**
     * Chooses the title text, the adapter mode and which update request is sent.
     */
    private boolean customGroup = false;

    /**
     * Comes from the intent; when empty, loadDataFromDb fills it from the current user's contact
     * record, so later loads skip that lookup.
     */
    private String departmentCode;

    /**
     * Manager id taken from the user's record, used only when no managerAccount list was supplied.
     */
    private String managerEmployee;

    /**
     * Lowercased manager accounts from the intent extra; null when the extra is empty or contains
     * no entries.
     */
    private List<String> managerAccount;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Keeps the soft keyboard hidden when the screen opens, even though a search field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.contact_department_activity);
        // Order matters: initViews needs customGroup for the title and adapter, setListeners needs
        // the views, and initData must come last because its tasks use all of them.
        initParameter();
        initViews();
        setListeners();
        initData();
    }

    private void initParameter() {
        customGroup = getIntent().getBooleanExtra(CUSTOM_GROUP, false);
        departmentCode = getIntent().getStringExtra(DEPT_CODE);

        String managerAccount = getIntent().getStringExtra(MANAGER_ACCOUNT);
        if (TextUtils.isEmpty(managerAccount)) {
            return;
        }
        // Entries are split on commas without trimming, so "A,B" gives ["a", "b"] and "a, b" gives
        // ["a", " b"]. An extra of just "," splits to an empty array, which leaves the list null.
        String[] array = managerAccount.toLowerCase(Locale.getDefault()).split(",");
        int len = array.length;
        if (len > 0) {
            this.managerAccount = new ArrayList<String>();
            this.managerAccount.addAll(Arrays.asList(array));
        }
    }

    private void initViews() {
        initTitleBar();
        LinearLayout emptyviewLinearLayout = (LinearLayout) findViewById(R.id.w3_department_emptyview);
        emptyalter = (TextView) findViewById(R.id.textview_empty_alterid);
        mpLetterView = (W3SLetterBar) findViewById(R.id.w3s_letterView);
        mpLetterView.setTextContent(Sort.getInstance().getLetters());
        // 13sp converted to pixels for the letter index.
        mpLetterView.setTextSize(DisplayUtils.sp2px(ContactDepartmentActivity.this, 13));
        mpLetterView.setTextColor(getResources().getColor(R.color.mpletter_view_text));
        mpLetterView.setLetterViewBackgroundColor(getResources().getColor(R.color.mpletter_view_bg));
        contactListView = (ListView) findViewById(R.id.w3s_contactListView);
        contactAdapter = new DepartmentAdapter(customGroup);
        contactListView.setAdapter(contactAdapter);
        contactListView.setEmptyView(emptyviewLinearLayout);
        // Hides the layout's generic search row; this screen uses its own department search field
        // below.
        findViewById(R.id.search).setVisibility(View.GONE);
        searchView = (EditText) findViewById(R.id.contact_department_search);
        deleteView = (ImageView) findViewById(R.id.contact_department_search_delete);
        hintView = (TextView) findViewById(R.id.contact_department_search_hint);
    }

    private void initTitleBar() {
        final RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        if (customGroup) {
            String groupName = getIntent().getStringExtra(CUSTOM_GROUP_NAME);
            mTitleText.setText(groupName);
        } else {
            mTitleText.setText(R.string.contact_organization_title_name);
        }
    }

    private void setListeners() {
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views, so they are subtracted to get the adapter
                // index. Rows for which the adapter returns null are ignored.
                int headerCount = contactListView.getHeaderViewsCount();
                ColleagueEntity contactVO = contactAdapter.getItem(position - headerCount);
                if (contactVO != null) {
                    Intent intent = new Intent(mContext, VcardActivity.class);
                    intent.putExtra("w3account", contactVO.account);
                    startActivity(intent);
                }
            }
        });

        mpLetterView.setOnLetterListener(new IMLetterView.LetterListener() {

            public void onTouchPosition(String letter) {
                if (contactAdapter != null) {
                    // A position of -1 means no section starts with that letter, and the list is
                    // not moved.
                    int selectPosition = contactAdapter.getPositionForSection(letter);
                    
                    if (selectPosition > -1) {
                        int managerCount = contactAdapter.getManagerCount();
                        // 跳过列表顶部领导区域所占的位置
                        if (managerCount > 0) {
                            // The adapter's section position is shifted past the rows above the
                            // colleague list: with 3 managers, section 5 becomes 5 + 3 + 2 = 10;
                            // with no managers it becomes 6.
                            selectPosition = selectPosition + managerCount + 2;
                        }else{
                            selectPosition += 1;
                        }
                        contactListView.setSelection(contactListView.getHeaderViewsCount() + selectPosition);
                    }
                }

            }
        });

        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the DB query, with the trimmed text as the filter.
                performQuery(s);
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, so performQuery resets the icons and
                // reloads the list with an empty filter.
                searchView.setText("");
            }
        });
    }

    private void initData() {
        departmentObserver = new DepartmentObserver();
        // The observer is registered before LoadTask starts, so a ColleagueEntity change notified
        // from this point on reruns the query.
        IMObserverControll.getInstance().registerObserver(ColleagueEntity.class, departmentObserver);
        LoadTask loadTask = new LoadTask();
        // The flag passed here is not read by LoadTask.doInBackground.
        loadTask.execute(0);
    }

    /**
     * 从数据库中加载数据
     */
    private DepartmentData loadDataFromDb(String key) {
        DepartmentData data = new DepartmentData();

        // With no department code, the user's own department is used. The record is looked up in
        // the local contact DB first and otherwise fetched with a synchronous
        // UpdateUserMsgRequest; this is safe here only because callers run off the main thread.
        if (TextUtils.isEmpty(departmentCode)) {
            String account = Commons.getUserName().toLowerCase(Locale.getDefault());
            ContactEntity contactVO = ContactDBHelper.getInstance().findByAccount(account);
            if (contactVO == null) {
                UpdateUserMsgRequest request = new UpdateUserMsgRequest();
                contactVO = request.execute(account);
            }
            if (contactVO != null) {
                departmentCode = contactVO.departmentCode;
                // An explicit managerAccount list takes precedence, so the record's managerId is
                // stored only when no list was given.
                if (managerAccount != null && !managerAccount.isEmpty()) {
                    // account Group has the first.
                } else {
                    managerEmployee = contactVO.managerId;
                }
            }
        }
        if (!TextUtils.isEmpty(departmentCode)) {
            // key is the search filter; null or empty loads the whole department. If
            // departmentCode is still empty, colleagues stays null.
            data.colleagues = ColleagueDBHelper.getInstance().findAllByDeptCode(departmentCode, key, null);
        }
        
        // With an account list, every colleague whose account exactly matches an entry is moved,
        // in list order, from colleagues to managers. managers is an empty list, not null, when
        // nothing matches.
        if (managerAccount != null && !managerAccount.isEmpty()) {
            data.managers = new ArrayList<ColleagueEntity>();
            if (data.colleagues != null && !data.colleagues.isEmpty()) {
                ListIterator<ColleagueEntity> iterator = data.colleagues.listIterator();
                while (iterator.hasNext()) {
                    ColleagueEntity coll = iterator.next();
                    if (coll != null && managerAccount.contains(coll.account)) {
                        iterator.remove();
                        data.managers.add(coll);
                    }
                }
            }
        } else if (!TextUtils.isEmpty(managerEmployee)) {
            data.managers = new ArrayList<ColleagueEntity>();
            if (data.colleagues != null && !data.colleagues.isEmpty()) {
                ListIterator<ColleagueEntity> iterator = data.colleagues.listIterator();
                while (iterator.hasNext()) {
                    ColleagueEntity coll = iterator.next();
                    if (coll != null && !TextUtils.isEmpty(coll.account)
                            && coll.account.endsWith(managerEmployee)) {
                        iterator.remove();
                        data.managers.add(coll);
                        break;
                    }
                }
            }
        }

        return data;
    }

    private void loadDepartmentDataFromNet(boolean retry) {
        // With no department to show, a message is chosen by whether the uppercased user name
        // contains "WX". It is posted to the main thread because this method runs inside
        // LoadTask's background work.
        if (TextUtils.isEmpty(departmentCode)) {
            Runnable r = null;
            String account = Commons.getUserName().toUpperCase();
            final String s1;
            if (!TextUtils.isEmpty(account) && account.contains("WX")) {
                s1 = getResources().getString(R.string.w3s_no_department);
            } else {
                s1 = getResources().getString(R.string.w3s_no_department_huawei);
            }
            r = new Runnable() {

                @Override
                public void run() {
                    emptyalter.setText(s1);
                }
            };

            W3mApp.getInstance().getMainHandler().post(r);
        } else if (retry || getLastUpdateDuration(departmentCode) > 0) {
            Request<List<ColleagueEntity>> request = null;
            if (customGroup) {
                request = new UpdateCustomGroupRequest(departmentCode);
            } else {
                request = new UpdateDepartmentRequest(departmentCode);
            }

            // The request runs synchronously on the calling background thread. The returned list
            // is not read here; only an error is acted on.
            MPHttpResult<List<ColleagueEntity>> result = MPHttpManager.syncRequest(request);
            if (result != null && result.getError() != null) {
                dealException(request, result.getError());
            }
        }
    }

    private void dealException(final Request<?> request, final MPBaseException exception) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // The handler is built and run on the main thread because its error policy shows
                // UI with this activity's context.
                MPHttpExceptionHandler exceptionHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(mContext));
                exceptionHandler.dealException(request, exception);

            }
        };
        W3mApp.getInstance().getMainHandler().post(r);
    }

    /**
     * 搜索
     * 
     * @param text
     */
    private void performQuery(CharSequence text) {
        String key = null;
        // key stays null for null text but becomes "" for blank text. Both mean "no filter" to
        // loadDataFromDb, and both show the hint instead of the delete icon.
        if (text == null || TextUtils.isEmpty(key = text.toString().trim())) {
            deleteView.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.INVISIBLE);
        }

        // One DepartmentTask is created lazily and shared with DepartmentObserver, and each query
        // re-executes that same instance.
        if (departmentTask == null) {
            departmentTask = new DepartmentTask();

        }
        departmentTask.execute(key);
    }

    /**
     * 获取距离上次更新多少天
     */
    public static int getLastUpdateDuration(String deptCode) {
        SharedPreferencesUtils spUtils = SharedPreferencesUtils.getInstance();
        long millisecond = spUtils.getDepartmentLastUpdateTime(deptCode);
        return Utils.intervalDayWithNow(new Date(millisecond));
    }

    /**
     * 获取入口过来，这个节点是否已经拉去过数据
     */
    public static boolean hasLoaded(String deptCode) {
        // True when the code is in OrganizationInitializer's loadedDept list.
        List<String> list = OrganizationInitializer.getInstance().loadedDept;
        return list.contains(deptCode);
    }

    /**
     * Runs loadDataFromDb with the given filter in the background, then replaces the adapter data
     * with the result.
     */
    private class DepartmentTask extends DBAsyncTask<String, ColleagueEntity, DepartmentData> {

        @Override
        protected DepartmentData doInBackground(String param) {
            return loadDataFromDb(param);
        }

        @Override
        protected void onPostExecute(DepartmentData result) {
            if (contactAdapter != null) {
                contactAdapter.setData(result);
            }

        }

    }

    /**
     * Initial load. It shows a progress dialog, publishes cached DB data as soon as there is some,
     * then runs the network step. The dialog is dismissed at the first published data or when the
     * task ends.
     */
    private class LoadTask extends DBAsyncTask<Integer, DepartmentData, DepartmentData> {

        private IW3ProgressDialog pdialog;

        @Override
        protected void onPreExecute() {
            // The dialog is created only once per task instance and reused if onPreExecute runs
            // again.
            if (pdialog == null) {
                pdialog = IMDialogFactory.getInstance().createProgressDialog(
                        mContext,
                        IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
            }
            pdialog.show();
        }

        @Override
        protected DepartmentData doInBackground(Integer flag) {
            DepartmentData data = null;
            data = loadDataFromDb(null);
            // loadDataFromDb never returns null, so data can be checked directly. If it is empty,
            // LoadTask sets no adapter data, and the list is filled only by a later DepartmentTask
            // run.
            if (!data.isEmpty()) {
                publishProgress(data);
            }
            // A staleness-based refresh is used only when cached data exists and either this is
            // not a custom group or the code is in loadedDept. Otherwise the refresh is forced.
            // For example, a custom group with cached rows that is not in loadedDept is refreshed.
            if (!data.isEmpty() && (!customGroup || hasLoaded(departmentCode))) {
                loadDepartmentDataFromNet(false);
            } else {
                loadDepartmentDataFromNet(true);
            }
            return data;
        }

        @Override
        protected void onProgressUpdate(DepartmentData values) {
            if (pdialog != null) {
                pdialog.dismiss();
            }
            if (contactAdapter != null) {
                contactAdapter.setData(values);
            }
        }

        @Override
        protected void onPostExecute(DepartmentData result) {
            if (pdialog != null) {
                pdialog.dismiss();
            }
        }

    }

    private class DepartmentObserver implements IMDbObserver {

        @Override
        public void onChanged() {
            if (departmentTask == null) {
                departmentTask = new DepartmentTask();
            }
            // A null key reloads the unfiltered list, whatever text is currently in the search
            // field.
            departmentTask.execute(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (mpLetterView != null) {
            // The letter overlay is removed before the view references are cleared.
            mpLetterView.removeOverLay();
        }
        contactListView = null;
        mpLetterView = null;
        if (departmentObserver != null) {
            // Unregistering stops later ColleagueEntity changes from running DepartmentTask
            // against this destroyed activity.
            IMObserverControll.getInstance().unRegisterObserver(ColleagueEntity.class, departmentObserver);
        }
        super.onDestroy();
    }

}
