/*
 * Lists the user's contacts for sharing, filtered by a search box and indexed by a letter bar, and
 * routes a tapped contact by the integer mode read from the "type" extra. A ShareTask runs a
 * contact query matching the search text, drops the current user and passes the rest to the
 * adapter. In share or email mode a tap opens a share dialog fragment carrying the contact as
 * JSON; any other mode asks for confirmation and then sends the contact as a card to the chat
 * named by "chatId". The hotline and pubsub entries start other screens for a result, and a
 * RESULT_OK from either closes this one.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.commom.widget.IMLetterView;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.commom.widget.W3SLetterBar;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.W3Dialog;
import com.huawei.it.w3m.im.contact.adapter.ShareAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.fragment.ShareDialogFragment;
import com.huawei.it.w3m.im.contact.handler.ShareManager;
import com.huawei.it.w3m.im.contact.util.ContactUtils;
import com.huawei.it.w3m.im.subscription.ui.PubsubActivity;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.DisplayUtils;
import com.huawei.w3.mobile.core.utility.StringUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends MPFragmentActivity {
    public static final String SHARE_URL = "shareUrl";
    public static final String SHARE_TITLE = "shareTitle";
    /**
     * Values of the "type" extra kept in current; CODE_EMAIL and CODE_CARD are also used as
     * request codes when starting the pubsub and hotline screens.
     */
    public static final int CODE_SHARE = 1;
    public static final int CODE_EMAIL = 2;
    public static final int CODE_CARD = 3;
    public static final String COME_PARAMETER = "type";
    private W3SLetterBar mpLetterView;
    private MPSearchView search;
    private ListView contactListView;
    private RelativeLayout listViewLayout;
    private ShareAdapter shareAdapter;
    /**
     * One instance, created in initViews, executed for the first load and again on every search
     * submit or text change.
     */
    private ShareTask shareTask;
    private View pubsubLayout, hotlineLayout;
    /**
     * The launching intent, cached in initViews and read for chat id, chat type and the share
     * title and URL.
     */
    private Intent sourIntent;
    private int current;
    /**
     * Built lazily on the first card confirmation and reused for later ones, so each use resets
     * its title, body and buttons.
     */
    private W3Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_share_activity);
        // initViews must run first: it looks up every view the listeners attach to and creates
        // shareAdapter and shareTask.
        initViews();
        setListeners();
        // 设置输入框默认状态软键盘不弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_HIDDEN);
    }

    private void setListeners() {
        hotlineLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String chatId = getIntent().getStringExtra("chatId");
                String chatType = sourIntent.getStringExtra("chatType");
                Intent intent = new Intent(ShareActivity.this, HotlineActivity.class);
                intent.putExtra("chatId", chatId);
                ConversationEntity entity = ConversationDbHelper.getInstance()
                        .queryConversationInfoByConversationId(chatId);
                // When no conversation for chatId is stored locally, ConversationHandler is asked
                // for it before the hotline screen opens in share mode.
                if (entity == null) {
                    ConversationHandler.getInstance().getChat(chatId, chatType);
                }
                intent.putExtra("isShare", true);
                // The result arrives in onActivityResult, which finishes this activity on
                // RESULT_OK whatever the request code.
                startActivityForResult(intent, CODE_CARD);
            }
        });
        pubsubLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String chatId = getIntent().getStringExtra("chatId");
                String chatType = sourIntent.getStringExtra("chatType");
                ConversationEntity entity = ConversationDbHelper.getInstance()
                        .queryConversationInfoByConversationId(chatId);
                if (entity == null) {
                    ConversationHandler.getInstance().getChat(chatId, chatType);
                }
                Intent intent = new Intent(ShareActivity.this, PubsubActivity.class);
                intent.putExtra("chatId", chatId);
                intent.putExtra("isShare", true);
                startActivityForResult(intent, CODE_EMAIL);
            }
        });

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // The JSON form of the contact is built before the switch because both the
                // fragment and the card dialog take it.
                ContactEntity contactVO = (ContactEntity) shareAdapter.getItem(position);

                String json = JsonUtils.parseObject2Json(contactVO);
                Bundle bundle = new Bundle();
                // Share mode passes straight to the fragment; email mode first requires a
                // non-empty email and adds the title and URL from the launching intent; every
                // other mode shows the card dialog and returns without opening the fragment.
                switch (current) {
                    case CODE_SHARE:
                        break;
                    case CODE_EMAIL:
                        if (contactVO == null || TextUtils.isEmpty(contactVO.email)) {
                            Toast.makeText(ShareActivity.this, R.string.w3s_details_no_email,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            bundle.putString(SHARE_TITLE, sourIntent.getStringExtra(SHARE_TITLE));
                            bundle.putString(SHARE_URL, sourIntent.getStringExtra(SHARE_URL));
                        }
                        break;
                    default:
                        String chatId = sourIntent.getStringExtra("chatId");
                        String chatType = sourIntent.getStringExtra("chatType");
                        // The 1 is handed to ShareManager.shareCard as its type argument.
                        showShareCardDialog(chatId, json, 1, chatType);
                        return;
                }
                bundle.putString("json", json);
                bundle.putInt("shareType", current);
                // The contact JSON doubles as the fragment tag.
                ShareDialogFragment.getInstance(bundle).show(getSupportFragmentManager(), json);
            }
        });

        mpLetterView.setOnLetterListener(new IMLetterView.LetterListener() {
            @Override
            public void onTouchPosition(String string) {
                // A result of -1 means no contact falls under that letter, so the list is left
                // where it is; otherwise header rows are added because setSelection counts them.
                int position = shareAdapter.getPositionForSection(string);
                if (position > -1) {
                    contactListView.setSelection(
                            contactListView.getHeaderViewsCount() + position);
                }
            }
        });

        mpLetterView.setOnHeightListener(new W3SLetterBar.OnHeightListener() {
            @Override
            public void onChange() {
                // Keeps the list's height equal to its container whenever the letter bar's height
                // changes.
                setListViewHeight();
            }
        });

        search.setQueryTextSize(16f);
        search.setQueryHint(getResources().getString(R.string.w3s_search));
        search.setSearchLayoutVisibility(false);
        search.setOnQueryTextListener(new MPSearchView.OnQueryTextListener() {

            @Override
            public void onQueryTextSubmit(CharSequence query) {
                // Re-runs the query, which reads the current text from the search view itself.
                shareTask.execute(0);
            }

            @Override
            public void onQueryTextChange(CharSequence newText) {
                shareTask.execute(0);
                // The letter index is hidden while the query holds non-blank text and shown again
                // once it is blank.
                if (!StringUtils.isEmptyOrNull(newText.toString().trim())) {
                    mpLetterView.setHide(true);
                } else {
                    mpLetterView.setHide(false);
                }
            }
        });
    }

    private void showShareCardDialog(final String chatId, final String json, final int type, final String chatType) {
        if (dialog == null) {
            dialog = (W3Dialog) IMDialogFactory.getInstance().createDialog(this);
        }
        // If the JSON does not parse back to a contact, no dialog appears and nothing is sent.
        ContactEntity contactVO = ContactUtils.fromJson(json);
        if (contactVO != null) {
            dialog.setTitleVisibility(View.VISIBLE);
            dialog.setTitleText(getText(R.string.share_dialog_attention));
            dialog.setBodyText(String.format(getResources().getString(R.string.share_card_dialog_title), contactVO.name));
            dialog.setRightButton(getText(R.string.w3s_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // On confirm the conversation is fetched when it is not stored locally, the
                    // card is sent through a ShareManager bound to chatId, and the activity
                    // closes.
                    ConversationEntity entity = ConversationDbHelper.getInstance()
                            .queryConversationInfoByConversationId(chatId);
                    if (entity == null) {
                        ConversationHandler.getInstance().getChat(chatId, chatType);
                    }
                    ShareManager shareManager = new ShareManager(ShareActivity.this, chatId);
                    shareManager.shareCard(json, type);
                    finish();
                }
            });

            dialog.setLeftButton(getText(R.string.w3s_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog, so the user can pick another contact.
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Reads current and pubsubLayout, so both must be set before it runs; only card mode shows the
     * pubsub entry.
     */
    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });



        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        switch (current) {
            case CODE_SHARE:
                mTitleText.setText(getText(R.string.w3s_item_shared).toString());
                break;
            case CODE_CARD:
                mTitleText.setText(getText(R.string.share_select_card).toString());
                pubsubLayout.setVisibility(View.VISIBLE);
                break;
            default:
                mTitleText.setText(getText(R.string.share_by_email).toString());
                break;
        }
    }

    private void initViews() {
        sourIntent = getIntent();
        // A missing "type" key yields 0, which matches none of the named modes.
        current = sourIntent.getExtras().getInt(COME_PARAMETER);

        pubsubLayout = findViewById(R.id.pubsubLayout);
        hotlineLayout = findViewById(R.id.hotlineLayout);
        // The hotline entry is shown in every mode, unlike the pubsub entry.
        hotlineLayout.setVisibility(View.VISIBLE);



        // Runs after pubsubLayout is found because card mode changes its visibility.
        initTitleBar();

        mpLetterView = (W3SLetterBar) findViewById(R.id.w3s_letterView);
        mpLetterView.setTextContent(Sort.getInstance().getLetters());
        mpLetterView.setTextSize(DisplayUtils.sp2px(ShareActivity.this, 13));
        mpLetterView.setTextColor(Color.parseColor("#808790"));
        // The two strings join into one ARGB value with alpha 0x40, a translucent black behind the
        // letters.
        mpLetterView.setLetterViewBackgroundColor(Color.parseColor("#40" + "000000"));

        listViewLayout = (RelativeLayout) findViewById(R.id.w3s_contactListView_layout);
        contactListView = (ListView) findViewById(R.id.w3s_contactListView);
        shareAdapter = new ShareAdapter();
        contactListView.setAdapter(shareAdapter);
        search = (MPSearchView) findViewById(R.id.search);

        shareTask = new ShareTask();
        // The first load starts here, before setListeners attaches the search listeners.
        shareTask.execute(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_OK means the share is done, so this screen closes too; super
        // still receives the result.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries contacts off the main thread, then filters and publishes them to the adapter in
     * onPostExecute.
     */
    private class ShareTask extends DBAsyncTask<Integer, Void, List<ContactEntity>> {

        @Override
        protected List<ContactEntity> doInBackground(Integer params) {

            // Wrapping the query in % turns the LIKE into a substring match, so "li" matches a
            // spelling such as "zhangli"; the values are bound as arguments.
            String queryText = "%" + search.getQueryText() + "%";
            String where = "contacts_type = ? and name_spelling like ? and language_type = ?";
            // Sorting by sortLetterName keeps the rows grouped in the order the letter bar jumps
            // to.
            String extra = "order by sortLetterName";
            return ContactDBHelper.getInstance().findAll(where, extra,
                    new String[] {ContactType.CONTACT, queryText, Commons.getLanguage()});
        }

        @Override
        protected void onPostExecute(List<ContactEntity> result) {
            // The list height is fixed to its container before the new data is set.
            setListViewHeight();
            List<ContactEntity> contactVOs = new ArrayList<ContactEntity>();
            // The current user is removed from the list, whatever case contactsId is stored in.
            String currentUserName = Commons.getUserName();

            if (result != null) {
                for (ContactEntity contact : result) {
                    // Null entries are skipped along with the current user.
                    if (contact != null && !currentUserName.equalsIgnoreCase(contact.contactsId)) {
                        contact.getFullName();
                        contactVOs.add(contact);
                    }
                }
            }

            shareAdapter.setDatas(contactVOs);
        }

    }

    @Override
    protected void onDestroy() {
        if (mpLetterView != null) {
            // Removes the letter bar's overlay before the activity goes away.
            mpLetterView.removeOverLay();
        }
        super.onDestroy();
    }

    /**
     * Copies the container's current height to the list's layout params.
     */
    private void setListViewHeight() {
        ViewGroup.LayoutParams params = contactListView.getLayoutParams();
        params.height = listViewLayout.getHeight();
        contactListView.setLayoutParams(params);
    }
}
