/*
 * Lists locally stored contacts of type CONTACT in a letter-indexed list inside a parent
 * PickContactFragment, so the user can tick contacts for sharing up to the parent's limit. A
 * background task queries ContactDBHelper with the current searchKey. Its onPostExecute refills
 * w3sContacts, recomputes the per-letter counts for the section indexer, and switches between
 * browse mode (letter bar and group entry) and search mode (footer and empty view leading to
 * enterprise search). Selection state lives in the parent's getIsChecked() map, which the adapter,
 * switchResult and processEnterpriseContact all read or change.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.ShareHelper;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.IMLetterView;
import com.huawei.it.w3m.im.commom.widget.W3SLetterBar;
import com.huawei.it.w3m.im.contact.adapter.ShareContactsAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.ui.SearchEnterpriseActivity;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.contact.widget.PinnedHeaderListView;
import com.huawei.it.w3m.im.contact.widget.W3SSectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class PickLocalContactFragment extends Fragment {

    /**
     * Current query text. Empty means browse mode. It is sent to the parent when this fragment is
     * hidden and passed to the enterprise search screen.
     */
    private String searchKey = "";
    private W3SSectionIndexer listIndexer;
    /**
     * Number of contacts per letter slot, filled in onPostExecute. It stays null until the first
     * load finishes, and the letter listener indexes into it.
     */
    private int[] indexerCounts;
    /**
     * Both lists are handed to the adapter in initListView, so clearing or adding here changes
     * what the list shows after notifyChange.
     */
    private ArrayList<ContactEntity> w3sContacts = new ArrayList<>();
    private ArrayList<ContactEntity> enterpriseContacts = new ArrayList<>();
    private PickContactFragment fragment;
    private ShareContactsAdapter friendAdapter;
    private W3SLetterBar letterBar;
    private PinnedHeaderListView listView;
    private View emptyView;
    private LinearLayout footerView;
    private LinearLayout groupLl;

    private SelectLocalContactsTask localContactsTask;

    public static PickLocalContactFragment newInstance() {
        return new PickLocalContactFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This fragment must be a child of PickContactFragment, otherwise the cast fails. Every
        // later step dereferences this parent, so onAttach has to run first.
        fragment = (PickContactFragment) getParentFragment();
    }

    @Override
    public void onDestroy() {
        if (letterBar != null) {
            letterBar.removeOverLay();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When hidden, the query is pushed to the parent's search view. When shown again, the
        // local key is reset to browse mode.
        if (hidden) {
            fragment.setQueryText(searchKey);
        } else {
            searchKey = "";
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.contact_tramsmit_local_contact_fragment, container,
                false);
        groupLl = (LinearLayout) contentView.findViewById(R.id.start_chat_group_rl);
        if (!fragment.getEnableSelectGroup()) {
            groupLl.setVisibility(View.GONE);
        }
        letterBar = (W3SLetterBar) contentView.findViewById(R.id.start_chat_friend_list_letter);

        listView = (PinnedHeaderListView) contentView.findViewById(R.id.start_chat_friend_list);

        emptyView = contentView.findViewById(R.id.w3s_footer);

        // The load starts here, while onPostExecute uses listIndexer and footerView, which are
        // created in the next two calls.
        initData();

        // Must run before initListView, which adds footerView to the list.
        setupListFooterView();

        initListView();

        setListener();

        return contentView;
    }

    private void initData() {
        // Searching stays disabled until onPostExecute re-enables it.
        fragment.setSearchViewEnable(false);
        localContactsTask = new SelectLocalContactsTask();
        localContactsTask.execute(0);
    }

    private void initListView() {
        // Built without counts. onPostExecute supplies them through setCounts after each load.
        listIndexer = new W3SSectionIndexer(W3SLetterBar.letters);
        friendAdapter = new ShareContactsAdapter(W3mApp.getInstance(), w3sContacts, enterpriseContacts, fragment.getIsChecked(), listIndexer);
        // The footer is added before setAdapter and stays hidden until a search produces results.
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        listView.setAdapter(friendAdapter);
        listView.setPinnedHeaderView();
        friendAdapter.setPinnedHeaderVisible();
    }

    private void setupListFooterView() {
        footerView = new LinearLayout(getActivity());
        View v = View.inflate(getActivity(), R.layout.w3s_contact_list_footer, null);
        footerView.addView(v);
    }

    private void setListener() {

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goEnterpriseSearch();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
                if (convertView.equals(footerView)) {
                    goEnterpriseSearch();
                } else {
                    // Maps the list position to an adapter position by removing header rows. A
                    // negative value means a header was tapped, and it is ignored.
                    int pos = position - listView.getHeaderViewsCount();
                    if (pos >= 0) {
                        ContactEntity vo = friendAdapter.getItem(pos);
                        // A contact without a contactsId cannot be selected, so only a toast is
                        // shown.
                        if (TextUtils.isEmpty(vo.contactsId)) {
                            showToast(R.string.share_no_jid);
                        } else {
                            ShareContactsAdapter.ViewHolder holder = (ShareContactsAdapter.ViewHolder) convertView.getTag();
                            CheckBox cb = holder.checkBox;
                            // A disabled checkbox marks a row that cannot change, so the tap does
                            // nothing.
                            if (cb.isEnabled()) {
                                switchResult(cb, holder.w3account, holder.name, holder.icon.getDrawable(), vo);
                            }
                        }
                    }
                }
            }
        });

        groupLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    ((TransmitActivity) activity).showGroupFragment();
                }
            }
        });

        letterBar.setOnLetterListener(new IMLetterView.LetterListener() {
            @Override
            public void onTouchPosition(String letter) {
                if (listIndexer != null) {
                    int index = W3SLetterBar.getIndex(letter);
                    // The list only jumps when the letter has a section position and at least one
                    // contact. Enterprise rows come before local ones, so their count is added.
                    // For example, with 2 enterprise rows and the section starting at 5, the list
                    // selects position 7.
                    if (listIndexer.getPositionForSection(index) > -1 && indexerCounts[index] > 0) {
                        listView.setSelection(enterpriseContacts.size() + listIndexer.getPositionForSection(index));
                    }
                }
            }
        });

        letterBar.setOnHeightListener(new W3SLetterBar.OnHeightListener() {
            @Override
            public void onChange() {
                setListViewHeight();
            }
        });
    }

    /**
     * Counts contacts per letter and, as a side effect, appends each result to w3sContacts. An
     * empty or null result hides the letter bar and returns all zeros.
     */
    private int[] getIndexerCounts(List<ContactEntity> result) {
        int length = W3SLetterBar.getLength();
        int[] counts = new int[length];
        if (result == null || result.isEmpty()) {
            letterBar.setHide(true);
        } else {
            for (ContactEntity entity : result) {
                w3sContacts.add(entity);
                // '#' maps to 0, 'A' to 1, 'Z' to 26 and '*' to 27. For example, sortLetterName
                // "C" gives 3. A letter not in the string gives -1 and is not counted.
                int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ*".indexOf(entity.sortLetterName);
                if (index >= 0) {
                    counts[index]++;
                }
            }
        }
        return counts;
    }

    /**
     * Toggles the checkbox of the first visible row whose account equals tag. It then stops, so at
     * most one row changes. Rows outside the visible range are not touched.
     */
    public void notifySelectedChange(String tag) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        int nums = last - first + 1;
        for (int i = 0; i < nums; i++) {
            View view = listView.getChildAt(i);
            ShareContactsAdapter.ViewHolder holder = (ShareContactsAdapter.ViewHolder) view.getTag();
            if (holder != null && holder.w3account.equals(tag)) {
                CheckBox cb = holder.checkBox;
                if (cb != null && cb.isEnabled()) {
                    cb.toggle();
                    return;
                }
            }
        }
    }

    /**
     * 通知联系人变更
     */
    public void notifyChange() {
        friendAdapter.notifyDataSetChanged();
    }

    /**
     * 设置ListView的高度
     */
    private void setListViewHeight() {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.setLayoutParams(params);
    }

    /**
     * 搜索W3s关联的联系人
     */
    public void searchW3s(String key) {
        // Enters search mode: the letter bar and group entry are hidden, and the same task object
        // reloads using the new key.
        letterBar.setHide(true);
        groupLl.setVisibility(View.GONE);
        searchKey = key;
        localContactsTask.execute(0);
    }

    /**
     * Selects a contact returned by enterprise search. The limit check lets it through only while
     * fewer than share_max_vo_count are selected. For example, with a max of 10, 9 selected passes
     * and 10 shows the toast.
     */
    public void processEnterpriseContact(ContactEntity contact) {
        if (contact != null) {
            if (fragment.getIsChecked().size() <= (fragment.share_max_vo_count - 1)) {
                // If the contact already exists locally, the local entry is selected, unless it is
                // already checked, and nothing is added to enterpriseContacts.
                for (ContactEntity vo : w3sContacts) {
                    if (vo.contactsId != null && vo.contactsId.equals(contact.contactsId)) {
                        if (!fragment.getIsChecked().containsKey(vo.contactsId)) {
                            fragment.onAddSelected(vo.contactsId, vo.nickName, null, vo);
                            fragment.setShowAll();
                        }
                        return;
                    }
                }
                List<String> enterpriseAccount = new ArrayList<>();
                for (ContactEntity enterprise : enterpriseContacts) {
                    enterpriseAccount.add(enterprise.contactsId);
                }
                // Avoids a duplicate enterprise row with the same contactsId. Selection still goes
                // through even when the row already exists.
                if (!enterpriseAccount.contains(contact.contactsId)) {
                    enterpriseContacts.add(contact);
                }
                fragment.onAddSelected(contact.contactsId, contact.nickName, null, contact);
                fragment.setShowAll();
            } else {
                String msg = String.format(getString(R.string.share_max_vo_count), fragment.share_max_vo_count);
                Utils.toast(msg);
            }
        }
    }

    private void showToast(int msgId) {
        Utils.toast(msgId);
    }

    private void goEnterpriseSearch() {
        Intent intent = new Intent(W3mApp.getInstance(), SearchEnterpriseActivity.class);
        intent.putExtra("Key_for_search_enterprise", searchKey);
        // Sends the currently selected keys so the search screen knows which contacts are already
        // chosen.
        ArrayList<String> jidList = new ArrayList<>(fragment.getIsChecked().keySet());
        intent.putStringArrayListExtra("jid", jidList);
        // Started through the parent fragment, so the result is delivered to the parent rather
        // than to this child.
        getParentFragment().startActivityForResult(intent, ShareHelper.REQUEST_CODE_SERACH);
    }

    /**
     * Unselects the account if it is already checked. Otherwise it selects it, unless the limit is
     * reached. The checkbox is toggled only after the parent's state changes, and not at all when
     * the limit blocks the selection.
     */
    private void switchResult(CheckBox cb, String account, String name, Drawable drawable,
                              ContactEntity contact) {
        if (fragment.getIsChecked().containsKey(account)) {
            fragment.getIsChecked().remove(account);
            fragment.onDeleteSelected(account);
        } else {
            // The same limit rule as processEnterpriseContact: selection is refused once
            // share_max_vo_count entries are checked.
            if (fragment.getIsChecked().size() > (fragment.share_max_vo_count - 1)) {
                String msg = String.format(getString(R.string.share_max_vo_count), fragment.share_max_vo_count);
                Utils.toast(msg);
                return;
            }
            fragment.onAddSelected(account, name, drawable, contact);
        }
        cb.toggle();
    }

    private class SelectLocalContactsTask extends DBAsyncTask<Integer, Void, List<ContactEntity>> {
        private boolean first = true;

        @Override
        protected List<ContactEntity> doInBackground(Integer params) {
            // Reads searchKey when the background work runs, so an empty key loads all local
            // contacts.
            return ContactDBHelper.getInstance().findContactsBySearchAndTpye(searchKey, ContactType.CONTACT);
        }

        @Override
        protected void onPostExecute(List<ContactEntity> result) {
            setListViewHeight();
            // Clearing first matters because getIndexerCounts appends every result. Without it,
            // each reload would duplicate the rows.
            w3sContacts.clear();
            indexerCounts = getIndexerCounts(result);
            listIndexer.setCounts(indexerCounts);
            // A non-empty key means search mode: the empty view and footer both offer enterprise
            // search. An empty key restores browse mode and shows the group entry if the parent
            // allows groups.
            if (!TextUtils.isEmpty(searchKey)) {
                listView.setEmptyView(emptyView);
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                listView.setEmptyView(null);
                if (fragment.getEnableSelectGroup()) {
                    groupLl.setVisibility(View.VISIBLE);
                }
                letterBar.setHide(false);
            }
            notifyChange();
            // Re-enables searching that initData disabled, once the list has been refreshed.
            fragment.setSearchViewEnable(true);
        }
    }
}
