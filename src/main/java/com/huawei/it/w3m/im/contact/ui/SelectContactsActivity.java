/*
 * Runs a contact picker that other screens start for a result. The picks are kept in a map keyed
 * by jid, and a horizontal strip shows them as chips. onCreate reads the launch options, embeds a
 * local-contacts fragment under the tag "FriendList", and sends every search change to that
 * fragment. Public methods let outside code add or remove picks and read the launch options:
 * origin, employee numbers and whether groups can be picked. Removing a chip drops its map entry
 * and tells the fragment. Confirming returns the picks as strings under "RESULT_SELECT_CONTACT",
 * formatted one way when "from" is taskmanager and another way otherwise.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.ui.SelectedHScrollView;
import com.huawei.it.w3m.im.commom.util.ShareHelper;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.fragment.SelectLocalContactsFragment;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Select member
 */
@Deprecated
public class SelectContactsActivity extends MPFragmentActivity implements View.OnClickListener,
        SelectedHScrollView.OnItemRemovedListener {

    /**
     * Cap used when the launch arguments have no maxCount or it does not parse as an int.
     */
    private static final int DEFAULT_MAX_VO_COUNT = 10;

    /**
     * Chat selected item
     */
    private SelectedHScrollView selectedList;

    /**
     * Replaced in processIntent only on the taskmanager path, and then only when maxCount parses.
     * Zero or negative values are accepted as they are.
     */
    public int share_max_vo_count = DEFAULT_MAX_VO_COUNT;

    /**
     * The selected member
     */
    private HashMap<String, ContactEntity> isChecked;

    /**
     * The confirm button
     */
    private TextView okBtn;

    /**
     * The search view
     */
    private MPSearchView searchView;

    private TextView mTitleText;

    private Context mContext;

    /**
     * Query string from searchView
     */
    private String queryText;

    /**
     * The search keyword in the current tab
     */
    private String searchKey = "";

    /**
     * The friendlist fragment
     */
    private SelectLocalContactsFragment friendListFm;

    private TextView countText;

    /**
     * Starts true, can be set from the intent extra, and is always forced to false on the
     * taskmanager path.
     */
    private boolean enableSelectGroup = true;
    public static final String TASK_MANAGER = "taskmanager";
    private String from;
    /**
     * Stays null unless the taskmanager path gets a JSON array that parses. It then holds the
     * non-empty entries in upper case.
     */
    private List<String> employeeNumbers;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setView must run first because initData and setSearchListener use the views it looks up,
        // such as searchView and the ok button.
        setView();
        initData();
        setSearchListener();
    }

    /**
     * Initialize the views
     */
    private void setView() {
        mContext = this;
        setContentView(R.layout.w3s_select_contacts_layout);

        initTitleBar();

        mTitleText.setText(R.string.w3s_select_contact);

        // search
        searchView = (MPSearchView) findViewById(R.id.start_chat_searchView);
        searchView.setQueryHint(getString(R.string.chat_list_search_hint));
        searchView.setQueryTextSize(16);
        searchView.setGravity(Gravity.CENTER);
        searchView.setSearchLayoutVisibility(false);

        // selectedList
        selectedList = (SelectedHScrollView) findViewById(R.id.start_chat_selected_hsv);
        okBtn = (TextView) findViewById(R.id.start_chat_ok_btn);
        okBtn.setOnClickListener(this);
        selectedList.setOnItemRemovedListener(this);
        countText = (TextView) findViewById(R.id.count);
        // Sets the button colour, clickability and count label from the strip's item count before
        // anything is picked.
        okBtnChanged();

    }

    /**
     * Init title bar
     */
    private void initTitleBar() {
        final RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        final MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard opened by the search field before the screen closes.
                final EditText et = searchView.getInputTextView();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                finish();
            }
        });

        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }

    /**
     * Initialize the selection state, read the intent and show the contact list
     */
    private void initData() {
        // Created before the fragment is attached, so getIsChecked does not return null once
        // onCreate has run.
        isChecked = new HashMap<String, ContactEntity>();
        processIntent();
        onFriendList();
    }

    private void processIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            // On the taskmanager path this value is later overwritten with false by
            // processForTaskManager.
            enableSelectGroup = intent.getBooleanExtra("enableSelectGroup", true);
            if (intent.hasExtra("w3_bundle_args")) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> objectMap =
                        (Map<Object, Object>) intent.getSerializableExtra("w3_bundle_args");
                // The converted map may be null, and then every bundle argument is ignored.
                Map<String, String> params = Utils.convertObjectMapByClass(objectMap, String.class, String.class);
                if (params != null) {
                    from = params.get("from");
                    if (TASK_MANAGER.equals(from)) {
                        String employeeNumbers = params.get("employeeNumbers");
                        String maxCountStr = params.get("maxCount");
                        try {
                            // Integer.parseInt(null) also throws NumberFormatException, so a
                            // missing maxCount keeps 10.
                            share_max_vo_count = Integer.parseInt(maxCountStr);
                        }
                        catch (NumberFormatException e) {
                            // keep the default max count
                        }
                        String enableSelectGroup = params.get("enableSelectGroup");
                        if ("false".equalsIgnoreCase(enableSelectGroup)) {
                            this.enableSelectGroup = false;
                        }
                        processForTaskManager(employeeNumbers);
                    }
                }
            }

        }
    }

    private void processForTaskManager(String employeeNumbers) {
        // Runs after the "enableSelectGroup" check in processIntent, so group picking ends up off
        // on this path whatever that parameter says.
        enableSelectGroup = false;

        if (!TextUtils.isEmpty(employeeNumbers)) {
            try {
                // Example: "[\"ab12\",\"\"]" gives ["AB12"]. If parsing fails, the list stays
                // null. A valid empty array gives an empty list.
                JSONArray wrap = new JSONArray(employeeNumbers);
                this.employeeNumbers = new ArrayList<String>();
                for (int i = 0; i < wrap.length(); i++) {
                    String employeeNumber = (String) wrap.opt(i);
                    if (!TextUtils.isEmpty(employeeNumber)) {
                        this.employeeNumbers.add(employeeNumber.toUpperCase());
                    }
                }
            }
            catch (JSONException ignored) {
                // invalid employee number list is ignored
            }
        }
    }

    /**
     * Search for monitoring
     */
    private void setSearchListener() {
        searchView.setOnQueryTextListener(new MPSearchView.OnQueryTextListener() {
            @Override
            public void onQueryTextSubmit(CharSequence query) {

            }

            @Override
            public void onQueryTextChange(CharSequence newText) {
                // The trimmed text is kept in searchKey even when the fragment does not exist yet,
                // which happens if the text changes before it is attached.
                searchKey = newText.toString().trim();
                if (friendListFm != null) {
                    friendListFm.searchW3s(searchKey);
                }
            }
        });

    }

    public HashMap<String, ContactEntity> getIsChecked() {
        return isChecked;
    }

    /**
     * Add selected
     * 
     * @param jid Selected the jid
     * @param name Selected name
     * @param headId Selected head resources
     */
    public void onAddSelected(String jid, String name, Drawable headId, ContactEntity vo) {
        // A second add with the same jid changes nothing, so the first entity and chip stay.
        if (!isChecked.containsKey(jid)) {
            isChecked.put(jid, vo);
            if (headId != null) {
                // The chip uses the given drawable when there is one and falls back to the entity
                // otherwise.
                selectedList.addItem(jid, name, headId);
            }
            else {
                selectedList.addItem(jid, name, vo);
            }
            okBtnChanged();
        }
    }

    public void onDeleteSelected(String jid) {
        selectedList.removeItem(jid);
        okBtnChanged();
    }

    private void okBtnChanged() {
        int count = 0;
        // The count comes from the chips in the strip, not from the isChecked map.
        String okStr = mContext.getResources().getString(R.string.ok);
        if (selectedList != null) {
            count = selectedList.getItemCount();
        }
        // The button is clickable only when at least one chip exists. Otherwise it is grey and the
        // label shows 0.
        if (count > 0) {
            okBtn.setTextColor(getResources().getColor(R.color.w3s_blue_textcolor));
            okBtn.setText(okStr);
            countText.setText(String.valueOf(count));
            okBtn.setClickable(true);
        }
        else {
            okBtn.setTextColor(Color.GRAY);
            okBtn.setText(okStr);
            countText.setText(String.valueOf(count));
            okBtn.setClickable(false);
        }
    }

    /**
     * list of friends
     */
    public void onFriendList() {

        // Reuses a fragment already registered under the tag, for example one restored after the
        // activity was recreated, before creating a new one.
        if (friendListFm == null) {
            friendListFm = (SelectLocalContactsFragment) getSupportFragmentManager().findFragmentByTag("FriendList");
        }
        if (friendListFm == null) {
            friendListFm = SelectLocalContactsFragment.newInstance();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adds the fragment the first time and only shows it when it is already attached.
        if (!friendListFm.isAdded()) {
            transaction.add(R.id.fragment_content, friendListFm, "FriendList");
        }
        else {
            transaction.show(friendListFm);
        }
        transaction.commit();

    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String query) {
        queryText = query;
    }

    @Override
    public void onItemRemoved(Object jid) {
        // Only String ids are handled. Any other object is ignored.
        if (jid instanceof String) {
            isChecked.remove(jid);
            friendListFm.notifySelectedChange((String) jid);
            okBtnChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // Counts the map, not the strip. With nothing picked a toast is shown and the screen stays
        // open.
        int count = isChecked.size();

        if (count == 0) {
            Toast.makeText(mContext, R.string.chat_list_select_empty_prompt, Toast.LENGTH_SHORT).show();
        }
        else {
            ArrayList<String> selectedContact = getSelectedAccount();
            Intent data = new Intent();
            data.putStringArrayListExtra("RESULT_SELECT_CONTACT", selectedContact);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    private ArrayList<String> getSelectedAccount() {
        ArrayList<String> selectedContact = new ArrayList<String>();
        // Example on the taskmanager path: otherName null and employeeId "X1" gives "X1".
        // Otherwise contactsId "c1" and name "Ann" gives "c1:Ann".
        if (TASK_MANAGER.equals(from)) {
            for (Map.Entry<String, ContactEntity> me : isChecked.entrySet()) {
                ContactEntity vo = me.getValue();
                if (vo != null) {
                    selectedContact.add(vo.otherName == null ? vo.employeeId : vo.otherName);
                }
            }
        }
        else {
        for (Map.Entry<String, ContactEntity> me : isChecked.entrySet()) {
            ContactEntity vo = me.getValue();
            selectedContact.add(vo.contactsId + ":" + vo.name);
        }
        }
        return selectedContact;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A group chosen on a screen this activity started is passed to the caller unchanged, and
        // the screen closes.
        if (requestCode == ShareHelper.REQUEST_CODE_SELECT_GROUP && resultCode == RESULT_OK) {
            if (data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Set the current window to display all the contacts list
     */
    public void setShowAll() {
        // Clears the search text in the view.
        searchView.setQuery("");
    }

    /**
     * 
     * @param enable The button enabled or not
     */
    public void setSearchViewEnable(boolean enable) {
        searchView.setClickable(enable);
        searchView.setEnabled(enable);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean getEnableSelectGroup() {
        return this.enableSelectGroup;
    }

    public String getFrom() {
        return from;
    }

    public List<String> getEmployeeNumbers() {
        return employeeNumbers;
    }
}
