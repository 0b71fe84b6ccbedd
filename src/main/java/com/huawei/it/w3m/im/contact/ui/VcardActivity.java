/*
 * Displays one contact's details card. The screen takes a lookup key from the launching intent and
 * at once shows any copy of the contact cached in the local contact database. It then replaces
 * that copy with data fetched from the server; VcardTask hands both copies to refreshUI. Once a
 * contact is loaded, clicks start a call, an SMS, an email, a chat, an invitation SMS or an
 * address-book entry, or open another card for the manager or an assistant, and long presses copy
 * the shown numbers or address. The fields contact, searchKey and employeeId are shared state:
 * initData sets the key, refreshUI replaces contact and rewrites searchKey, and isCurrentUser
 * reads them to hide the contact-with-others section for the logged-in user.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.handler.VcardHandler;
import com.huawei.it.w3m.im.contact.task.AddFriendTask;
import com.huawei.it.w3m.im.contact.task.RemoveFriendTask;
import com.huawei.it.w3m.im.contact.task.UpdateUserMsgAndJidRequest;
import com.huawei.it.w3m.im.contact.widget.ContactDeletePopupWindow;
import com.huawei.it.w3m.im.contact.widget.EntryView;
import com.huawei.w3.appmanager.utils.BundleManager;
import com.huawei.w3.appmanager.utils.StoreUtility;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.TelephonyUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows the details card of a contact.
 */
public class VcardActivity extends MPFragmentActivity implements View.OnLongClickListener, View.OnClickListener
{

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Row holding the mobile numbers: a click dials one, and a long press copies the text shown in
     * mobileTelphone.
     */
    private RelativeLayout vCardtelephone;

    /**
     * Row holding the internal telephone numbers: a click dials one, and a long press copies the
     * text shown in interPhone.
     */
    private RelativeLayout vCardintertelephone;

    private ImageView userPortrait;

    private TextView userName;
    
    
    /**
     * 相册
     */
    private TextView album;

    private TextView userDepartment;

    private TextView mobileTelphone;

    private TextView interPhone;

    /**
     * Shows either "add friend" or "delete friend" as set by setIsFriendText, and also serves as
     * the anchor of the delete popup.
     */
    private TextView addW3Contact;

    private View addPhoneContact;

    private EntryView email;

    private EntryView department;

    private EntryView room;

    private EntryView assistantall;

    private EntryView director;

    private EntryView address;

    private EntryView voip;

    private EntryView fax;

    private EntryView timeZone;

    private EntryView travelCode;

    private EntryView other;

    private View sendSms;

    /**
     * Section of actions toward the contact; it is hidden for the current user and whenever the
     * intent carries "From Share".
     */
    private View contactFastWithOthors;

    private View sendMessage;

    private View inviteSMS;

    /**
     * Shown when the contact is already a friend; its delete item calls removeFriend.
     */
    private ContactDeletePopupWindow mPopupWindow;

    /**
     * Null until VcardTask delivers a cached or server copy; onClick ignores every click while it
     * is null.
     */
    private ContactEntity contact;

    /**
     * w3account or employeeId used to look up the contact
     */
    private String searchKey;

    /**
     * Set only when the card was opened by "employeeId"; it then holds the upper-cased key and
     * sends isCurrentUser and requestMsgAndJid down their employee-ID paths.
     */
    private String employeeId;

    public static final String ADDRESS = "address";

    public static final int CODE_ADDRESS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The steps run in this order because views must be found before listeners are attached,
        // and initData calls notifyUIChanged, which already touches contactFastWithOthors.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w3s_vcard_details_activity);
        initTitleBar();
        initView();
        setListener();
        initData();
    }

    private void initTitleBar()
    {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                VcardActivity.this.finish();
            }

        });

        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(getString(R.string.w3s_details));
    }

    private void initView()
    {
        userPortrait = (ImageView) findViewById(R.id.w3s_details_portrait);
        album = (TextView) findViewById(R.id.contact_vcard_album);
        userName = (TextView) findViewById(R.id.w3s_details_username);
        userDepartment = (TextView) findViewById(R.id.w3s_details_user_department);
        vCardtelephone = (RelativeLayout) findViewById(R.id.vcardtelephoneid);
        vCardintertelephone = (RelativeLayout) findViewById(R.id.vcard_inter_telephoneid);
        mobileTelphone = (TextView) findViewById(R.id.entry_value);
        interPhone = (TextView) findViewById(R.id.entry_entry_inter_next_value);
        email = (EntryView) findViewById(R.id.w3s_details_email);
        department = (EntryView) findViewById(R.id.w3s_details_department);
        room = (EntryView) findViewById(R.id.w3s_details_room);
        assistantall = (EntryView) findViewById(R.id.w3s_assistantall);
        address = (EntryView) findViewById(R.id.w3s_details_address);
        voip = (EntryView) findViewById(R.id.w3s_details_voip);
        fax = (EntryView) findViewById(R.id.w3s_details_fax);
        timeZone = (EntryView) findViewById(R.id.w3s_details_time_zone);
        travelCode = (EntryView) findViewById(R.id.w3s_details_travel_contact);
        sendSms = findViewById(R.id.w3s_details_sms);
        sendMessage = findViewById(R.id.w3s_details_send_message);
        addPhoneContact = findViewById(R.id.w3s_details_addContact);
        addW3Contact = (TextView) findViewById(R.id.w3s_details_addW3Contact);
        inviteSMS = findViewById(R.id.w3s_details_invite_install);
        contactFastWithOthors = findViewById(R.id.contactFastWithOthors);
        director = (EntryView) findViewById(R.id.w3s_details_director);
        other = (EntryView) findViewById(R.id.w3s_details_other);
        // In the sharing flow the contact-with-others section is hidden; notifyUIChanged repeats
        // this after loading because its first branch can make the section visible again.
        if (getIntent().getBooleanExtra("From Share", false))
        {
            contactFastWithOthors.setVisibility(View.GONE);
            findViewById(R.id.contactFastWithOthors_split_line).setVisibility(View.GONE);
        }
        mPopupWindow = new ContactDeletePopupWindow(VcardActivity.this, addW3Contact);
        mPopupWindow.setItemClickListener(new ContactDeletePopupWindow.DeleteClickListener()
        {
            @Override
            public void onDelete(View v)
            {
                removeFriend();
            }

        });
    }

    private void setListener()
    {
        // Only the two phone rows and the address support long-press copying; the other entries
        // react to plain clicks only.
        vCardtelephone.setOnLongClickListener(this);
        vCardintertelephone.setOnLongClickListener(this);
        address.setOnLongClickListener(this);

        email.setOnClickListener(this);
        vCardintertelephone.setOnClickListener(this);
        vCardtelephone.setOnClickListener(this);
        sendSms.setOnClickListener(this);
        inviteSMS.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
        addW3Contact.setOnClickListener(this);
        addPhoneContact.setOnClickListener(this);
        assistantall.setOnClickListener(this);
        fax.setOnClickListener(this);
        director.setOnClickListener(this);
        album.setOnClickListener(this);
    }

    /**
     * Reads the search key from the intent and starts loading the contact.
     */
    private void initData()
    {
        Intent intent = getIntent();
        // Key precedence: the bundle argument "account" first, then "w3account", then
        // "employeeId"; a later source is tried only when the earlier ones gave an empty key.
        if (intent.hasExtra("w3_bundle_args"))
        {
            @SuppressWarnings("unchecked")
            HashMap<String, String> data = (HashMap<String, String>) intent
                    .getSerializableExtra("w3_bundle_args");
            if (data != null)
            {
                searchKey = data.get("account");
            }
        }
        if (TextUtils.isEmpty(searchKey))
        {
            searchKey = intent.getStringExtra("w3account");
            if (!TextUtils.isEmpty(searchKey))
            {
                // Accounts are lower-cased with the default locale, whereas employee IDs are
                // upper-cased below, so each kind of key reaches the lookup in a single case.
                searchKey = searchKey.toLowerCase(Locale.getDefault());
            }
            else
            {
                searchKey = getIntent().getStringExtra("employeeId");
                if (TextUtils.isEmpty(searchKey))
                {
                    // Without any key the screen closes; the return keeps notifyUIChanged from
                    // running, since isCurrentUser would call equalsIgnoreCase on a null
                    // searchKey.
                    LogTools.e(TAG, "para  error  w3account" + searchKey);
                    finish();
                    return;
                }
                searchKey = searchKey.toUpperCase();
                employeeId = searchKey;
            }
        }
        // The contact is still null here, so only the current-user branch of notifyUIChanged takes
        // effect.
        notifyUIChanged();
        // Loading runs off the main thread, and its results come back through onProgressUpdate and
        // onPostExecute, which both call refreshUI.
        new VcardTask().execute(null);
    }

    private void setViewsData()
    {
        // Runs for both the cached and the server copy; notifyUIChanged is repeated first so that
        // isMchatUser can switch between the chat and invite buttons.
        notifyUIChanged();
        Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
        Utils.setImageViewUrlFromBitmap(contact.iconUrl, userPortrait, defaultImage);
        // Joins name and employee ID, for example "Ann" and "x1" give "Ann x1".
        userName.setText(getTogetherStr(contact.name, contact.employeeId));
        // An empty sex shows no icon, "M" in any case shows the man icon, and any other value
        // shows the woman icon; clearing explicitly matters because the same view is filled again
        // when the server copy replaces the cached one.
        if (TextUtils.isEmpty(contact.sex))
        {
            userName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        else if ("M".equalsIgnoreCase(contact.sex))
        {
            userName.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    getResources().getDrawable(R.drawable.w3s_details_man),
                    null);
        }
        else
        {
            userName.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    getResources().getDrawable(R.drawable.w3s_details_woman),
                    null);
        }

        userDepartment.setText(getRightText(contact.department));
        interPhone.setText(getArrayListStr(contact.getTelePhones2List()));
        mobileTelphone.setText(getArrayListStr(contact.getMobilePhones2List()));
        email.setValueText(getRightText(contact.email));

        setIsFriendText();
        department.setValueText(getRightText(contact.department));
        StringBuffer addressText = new StringBuffer(getRightText(contact.address));
        address.setValueText(addressText.toString());
        room.setValueText(getRightText(contact.room));
        // An empty address hides the entry's next arrow, since there is nothing to act on.
        if (TextUtils.isEmpty(addressText))
        {
            address.setNextViewVisibility(View.GONE);
        }
        String managerID = contact.managerId;
        // The director arrow is shown only when a managerId exists, the same condition
        // jump2Director checks before opening the manager's card.
        if (!TextUtils.isEmpty(managerID))
        {
            director.setValueText(getTogetherStr(contact.managerName, managerID));
            director.setNextViewVisibility(View.VISIBLE);
        }
        else
        {
            director.setNextViewVisibility(View.GONE);
        }

        voip.setValueText(getVoips());
        fax.setValueText(getArrayListStr(contact.getFaxs2List()));
        assistantall.setValueText(getArrayListStsr(contact.getPersonAssistantAll2List()));
        timeZone.setValueText(getRightText(contact.timeZone));
        travelCode.setValueText(getRightText(contact.travelCode));
        other.setValueText(contact.other);
    }

    /**
     * Shows "add friend" or "delete friend" depending on the friendship state.
     */
    private void setIsFriendText()
    {
        // Friendship is read from the local contact database on each call; onClick makes the same
        // check, so the label and the action taken on click agree.
        if (ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, contact.contactsId))
        {
            addW3Contact.setText(getString(R.string.w3s_details_del_friend));
            Drawable del = getResources().getDrawable(R.drawable.w3s_details_del_friend);
            addW3Contact.setCompoundDrawablesWithIntrinsicBounds(del, null, null, null);
        }
        else
        {
            addW3Contact.setText(getString(R.string.w3s_details_add_friend));
            Drawable add = getResources().getDrawable(R.drawable.w3s_details_add_friend);
            addW3Contact.setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);
        }
    }

    /**
     * Joins the entries line by line, replacing ":" with a space and dropping the last "/".
     */
    private String getArrayListStr(List<String> resource)
    {
        // Returns "" for a null or empty list; otherwise each entry has ":" replaced by a space
        // and the entries are joined with newlines.
        String result = "";
        if (resource != null && !resource.isEmpty())
        {
            StringBuilder stringBuilder = new StringBuilder();
            if (resource.size() == 1)
            {
                // A single entry is only cleaned and trimmed, and no "/" is removed, for example
                // "ext:123" becomes "ext 123".
                result = resource.get(0).contains(":") ? resource.get(0).replace(":", " ").trim() : resource.get(0).trim();
            }
            else
            {
                for (int i = 0; i < resource.size(); i++)
                {

                    if (resource.get(i).contains(":"))
                    {
                        stringBuilder.append(resource.get(i).replace(":", " ") + "\n");
                    }
                    else
                    {
                        stringBuilder.append(resource.get(i) + "\n");
                    }
                }
                // Only the last "/" of the whole joined text is removed; for example ["a:1",
                // "b/2"] becomes "a 1\nb/2\n", then "a 1\nb2\n", and after trimming "a 1\nb2".
                if (stringBuilder.toString().contains("/"))
                {
                    stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("/"));
                }
                result = stringBuilder.toString().trim();
            }
        }
        return result;
    }

    private void notifyUIChanged()
    {
        // Order matters here: the current-user check runs first, then the chat or invite choice,
        // and the "From Share" check runs last so that its hiding wins over the VISIBLE set above.
        if (isCurrentUser())
        {
            contactFastWithOthors.setVisibility(View.GONE);
            findViewById(R.id.contactFastWithOthors_split_line).setVisibility(View.GONE);
        }
        else
        {
            contactFastWithOthors.setVisibility(View.VISIBLE);
            findViewById(R.id.contactFastWithOthors_split_line).setVisibility(View.VISIBLE);
        }
        if (contact != null)
        {
            // Users with isMchatUser get the chat button; all other users get the invite-by-SMS
            // button instead, and never both.
            if (contact.isMchatUser)
            {
                inviteSMS.setVisibility(View.GONE);
                sendMessage.setVisibility(View.VISIBLE);
            }
            else
            {
                inviteSMS.setVisibility(View.VISIBLE);
                sendMessage.setVisibility(View.GONE);
            }
            if (getIntent().getBooleanExtra("From Share", false))
            {
                contactFastWithOthors.setVisibility(View.GONE);
                findViewById(R.id.contactFastWithOthors_split_line).setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return mobile and telephone VOIP numbers joined line by line
     */
    private String getVoips()
    {
        List<String> mobileVoips = contact.getMobileVoips2List();
        List<String> telVoips = contact.getTeleVoips2List();

        // Null lists become empty ones so that addAll works; mobile VOIP numbers come before
        // telephone ones, and two empty lists give "".
        if (mobileVoips == null)
        {
            mobileVoips = new ArrayList<String>();
        }
        if (telVoips == null)
        {
            telVoips = new ArrayList<String>();
        }
        List<String> list = new ArrayList<String>();
        list.addAll(mobileVoips);
        list.addAll(telVoips);

        return getArrayListStr(list);
    }

    private String getRightText(String text)
    {
        // Turns null into "" so that the views never receive null; other strings pass through
        // unchanged.
        return text == null ? "" : text;
    }

    /**
     * Joins the non-empty assistants line by line, replacing ":" with a space.
     */
    private String getArrayListStsr(List<String> resource)
    {
        String result;
        // Unlike getArrayListStr, this skips null or empty entries and treats a single entry like
        // many; for example ["Bo:b1", "", "Cy:c2"] gives "Bo b1\nCy c2".
        if (resource != null && !resource.isEmpty())
        {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < resource.size(); i++)
            {
                String assistant = resource.get(i);
                if (!TextUtils.isEmpty(assistant))
                {
                    stringBuilder.append(assistant.replace(":", " "));
                    stringBuilder.append("\n");
                }
            }
            if (stringBuilder.length() > 0)
            {
                // Drops the trailing newline left by the loop; the length check keeps an all-empty
                // list from deleting anything.
                stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
            }
            if (stringBuilder.toString().contains("/"))
            {
                stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("/"));
            }
            result = stringBuilder.toString().trim();
        }
        else
        {
            result = "";
        }
        return result;
    }

    /**
     * @return name and ID separated by a space
     */
    private String getTogetherStr(String name, String id)
    {
        // Trimming keeps a missing part from leaving a stray space; when both parts are null the
        // result is "".
        return ((name == null ? "" : name) + " " + (id == null ? "" : id)).trim();
    }

    @Override
    public void onClick(View v)
    {
        // Every click is ignored until a cached or server contact has been loaded.
        if (contact != null)
        {
            switch (v.getId())
            {
            case R.id.contact_vcard_album:
                goToAlbum();
                break;
            case R.id.vcardtelephoneid:
                // Tests the raw mobilePhones field before building the list; a non-null field that
                // yields an empty list reaches telephoneOnClick, which then returns silently.
                if (null == contact.mobilePhones)
                {
                    showToast(R.string.w3s_details_no_mobilenumber);
                    return;
                }
                telephoneOnClick(contact.getMobilePhones2List());
                break;
            case R.id.vcard_inter_telephoneid:
                if (null == contact.telePhones)
                {
                    showToast(R.string.w3s_details_no_innertel);
                    return;
                }
                telephoneOnClick(contact.getTelePhones2List());
                break;
            case R.id.w3s_details_email:
                sendEmail();
                break;
            case R.id.w3s_details_addW3Contact:
                // Repeats the database check of setIsFriendText: a friend gets the delete popup,
                // anyone else is added directly.
                if (ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, contact.contactsId))
                {
                    mPopupWindow.showPopupWindow();
                }
                else
                {
                    addFriend();
                }
                break;
            case R.id.w3s_details_send_message:
                sendChatMessage();
                break;
            case R.id.w3s_details_invite_install:
                sendInviteMessage();
                break;
            case R.id.w3s_details_addContact:
                showAddContactDialog();
                break;
            case R.id.w3s_details_sms:
                sendSMSMessage();
                break;
            case R.id.w3s_details_director:
                jump2Director();
                break;
            case R.id.w3s_assistantall:
                assistantOnClick(contact.getPersonAssistantAll2List());
                break;
            case R.id.w3s_details_fax:
                showFaxsSelectDialog(contact.getFaxs2List());
                break;
            default:
                break;
            }
        }
    }
    private void goToAlbum(){
        try
        {
            // The contact's contactsId goes in as the chatId query parameter; a URISyntaxException
            // is only logged and nothing opens.
            URI uri = new URI("activity://com.huawei.w3photo/centerInfo?chatId="+contact.contactsId);

            BundleManager.openResource(StoreUtility.getHostContext(), uri);
        }
        catch (URISyntaxException e)
        {
            LogTools.e(e);
        }
    }

    private void sendEmail()
    {
        if (!TextUtils.isEmpty(contact.email))
        {
            // Subject and body are passed as single spaces.
            VcardHandler.getInstance().sendEmail(this, contact.email, " ", " ");
        }
        else
        {
            showToast(R.string.w3s_details_no_email);
        }
    }

    /**
     * Sends an SMS, letting the user pick a number if there are several.
     */
    private void sendSMSMessage()
    {
        final List<String> mobilePhones = contact.getMobilePhones2List();
        if (mobilePhones != null && !mobilePhones.isEmpty())
        {
            if (mobilePhones.size() == 1)
            {
                VcardHandler.getInstance().sendMessage(this, mobilePhones.get(0), "");
            }
            else
            {
                // With several numbers a picker opens; the tapped index selects from the final
                // items array captured by the listener.
                final String[] items = mobilePhones.toArray(new String[mobilePhones.size()]);
                makeSelectDialog(getResources().getString(R.string.w3s_details_phone_list), items , (new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        VcardHandler.getInstance().sendMessage(VcardActivity.this, items[which], "");
                    }
                }));
            }

        }
        else
        {
            showToast(R.string.w3s_details_no_mobilenumber);
        }
    }

    private void sendChatMessage()
    {
        ConversationDbHelper chatsHelper = ConversationDbHelper.getInstance();
        // Derives the single-chat ID, loads the stored conversation row, copies the icon and name
        // in when the contact has them, and saves it before opening the chat with createNewChatId
        // and closing this card.
        String chatId = ConversationHandler.getInstance().getChatId(contact.contactsId, ChatEntity.ChatType.SINGLE);
        ConversationEntity conversationEntity = chatsHelper.queryConversationInfoByConversationId(chatId);

        if (!TextUtils.isEmpty(contact.iconUrl))
        {
            conversationEntity.conversationIconUrl = contact.iconUrl;
        }

        if (!TextUtils.isEmpty(contact.name))
        {
            conversationEntity.conversationName = contact.nickName;
        }
        chatsHelper.update(conversationEntity);

        Intent intent = new Intent(VcardActivity.this, ChatMsgActivity.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("createNewChatId", true);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the details card of the contact's manager.
     */
    private void jump2Director()
    {
        if (!TextUtils.isEmpty(contact.managerId))
        {
            // Opens a new card of this same activity keyed by "employeeId", so that card goes
            // through the employee-ID branch of initData.
            Intent intent = new Intent(VcardActivity.this, VcardActivity.class);
            intent.putExtra("employeeId", contact.managerId);
            startActivity(intent);
        }
    }
    private void showToast(int msgId)
    {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends an SMS inviting the contact to install the app.
     */
    private void sendInviteMessage()
    {
        final List<String> mobilePhones = contact.getMobilePhones2List();
        ContactEntity CurrentUser = W3mApp.getInstance().getCurrentUser();
        // An invitation needs both a mobile number and a logged-in current user; if either is
        // missing, the same no-number toast as for SMS is shown.
        if (mobilePhones != null && !mobilePhones.isEmpty() && CurrentUser!=null)
        {
            String name=CurrentUser.name;
            // The inviter is named by the current user's name, or by contactsId when the name is
            // empty or the literal "null".
            if (TextUtils.isEmpty(name)||"null".equalsIgnoreCase(name)){
                name = CurrentUser.contactsId;
            }
            final String content = String.format(getString(R.string.w3s_invite_install_w3mobile_smstext), name);
            if (mobilePhones.size() == 1)
            {
                TelephonyUtils.sendMessage(this, mobilePhones.get(0), content);
            }
            else
            {
                final String[] items = mobilePhones.toArray(new String[mobilePhones.size()]);
                makeSelectDialog(getResources().getString(R.string.w3s_details_phone_list), items , (new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        TelephonyUtils.sendMessage(VcardActivity.this, items[which], content);
                    }
                }));
            }
        }
        else
        {
            showToast(R.string.w3s_details_no_mobilenumber);
        }
    }

    /**
     * Adds the contact with all of its numbers to the phone's address book.
     */
    private void showAddContactDialog()
    {
        List<String> allTelephones = new ArrayList<String>();
        allTelephones.addAll(contact.getMobilePhones2List());
        allTelephones.addAll(contact.getTelePhones2List());
        // Mobile numbers come first, then telephone numbers; with none at all a toast is shown
        // instead of starting the address-book entry.
        if (allTelephones.isEmpty())
        {
            showToast(R.string.w3s_details_no_information);
        }
        else
        {
            String[] items = allTelephones.toArray(new String[allTelephones.size()]);
            VcardHandler.getInstance().addContacts(
                    this,
                    contact.name + contact.contactsId.substring(1),
                    items,
                    contact.address,
                    contact.email,
                    contact.primaryAndLastdeptname);
        }

    }

    private void makeSelectDialog(String title, String[] items, DialogInterface.OnClickListener listener)
    {
        // The dialog can be dismissed with back or by tapping outside; the listener receives the
        // index of the tapped item.
        AlertDialog.Builder builder = new AlertDialog.Builder(VcardActivity.this).setCancelable(true).setTitle(title)
                .setItems(items, listener);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Calls the number, letting the user pick one if there are several.
     */
    private void telephoneOnClick(List<String> telephones)
    {
        // Null or empty lists return silently; the toasts for missing numbers come from the null
        // checks in onClick.
        if (telephones == null || telephones.isEmpty())
        {
            return;
        }
        if (telephones.size() == 1)
        {
            VcardHandler.getInstance().call(this, telephones.get(0));
        }
        else
        {
            final String[] items = (String[]) telephones.toArray(new String[telephones.size()]);
            makeSelectDialog(getString(R.string.w3s_details_phone_list), items , (new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    VcardHandler.getInstance().call(VcardActivity.this, items[which]);
                }
            }));
        }
    }

    /**
     * Opens an assistant's details card, letting the user pick one if there are several.
     */
    private void assistantOnClick(List<String> assistants)
    {
        if (assistants == null || assistants.isEmpty())
        {
            return;
        }
        // One assistant opens directly; several open the assistant picker first.
        if (assistants.size() == 1)
        {
            openAssistantVcardDetails(assistants.get(0));
        }
        else
        {
            final String[] items = (String[]) assistants.toArray(new String[assistants.size()]);
            makeSelectDialog(getString(R.string.w3s_details_secret_list), items , (new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    openAssistantVcardDetails(items[which]);
                }
            }));
        }
    }

    /**
     * Extracts the account after the last ":" and "|" and opens its details card.
     */
    private void openAssistantVcardDetails(String assistant)
    {
        if (assistant.contains(":"))
        {
            // Keeps only the text after the last ":" and then after the last "|"; for example
            // "Bo:dept|b1" becomes "dept|b1" and then the account "b1".
            assistant = assistant.substring(assistant.lastIndexOf(":") + 1);
        }
        String account = assistant.contains("|") ? assistant.substring(assistant.lastIndexOf("|") + 1) : assistant;
        Intent intent = new Intent(VcardActivity.this, VcardActivity.class);
        intent.putExtra("w3account", account.trim());
        startActivity(intent);
    }

    private void showFaxsSelectDialog(List<String> faxs)
    {
    }

    private void removeFriend()
    {
        // Started from the popup's delete item; on success the card returns RESULT_OK with the
        // contact's account as "w3account" and then finishes.
        final RemoveFriendTask removeFriendTask = new RemoveFriendTask(VcardActivity.this, contact,
                new IW3SRequestCallBack()
                {

                    @Override
                    public void onSuccess(Object object)
                    {
                        setIsFriendText();
                        Intent intent = new Intent();
                        intent.putExtra("w3account", contact.contactsId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailed(Object object)
                    {
                    }
                });
        removeFriendTask.setBindDialog(true);
        removeFriendTask.execute();
    }

    private void addFriend()
    {

        // On success only the button label is refreshed and the card stays open.
        final AddFriendTask addFriendTask = new AddFriendTask(VcardActivity.this, contact, new IW3SRequestCallBack()
        {

            @Override
            public void onSuccess(Object object)
            {
                setIsFriendText();
            }

            @Override
            public void onFailed(Object object)
            {
            }
        });
        addFriendTask.setBindDialog(true);
        addFriendTask.execute();
    }

    /**
     * Shows the cached contact first, then refreshes it from the server.
     */
    private class VcardTask extends DBAsyncTask<Void, ContactEntity, ContactEntity>
    {

        @Override
        protected ContactEntity doInBackground(Void params)
        {
            // cached copy from the local database
            ContactEntity contact = ContactDBHelper.getInstance().findBySearchKey(searchKey);
            if (contact != null)
            {
                publishProgress(contact);
            }
            // latest data from the server
            return requestMsgAndJid();
        }

        @Override
        protected void onPostExecute(ContactEntity result)
        {
            // A null server result shows an error toast; any cached copy already displayed stays
            // on screen.
            if (result == null)
            {
                Utils.toast(R.string.magnet_mobile_signed_error_get_userinfo_failed);
            }
            else
            {
                refreshUI(result);
            }
        }

        @Override
        protected void onProgressUpdate(ContactEntity values)
        {
            refreshUI(values);
        }
    }

    private void refreshUI(ContactEntity entity)
    {
        // Null entities are ignored; searchKey becomes the loaded contactsId, so isCurrentUser
        // later compares the loaded contact's ID rather than the original intent key.
        if (entity != null)
        {
            contact = entity;
            searchKey = contact.contactsId;
            setViewsData();
        }
    }

    /**
     * @return true if the shown contact is the logged-in user
     */
    public boolean isCurrentUser()
    {
        // Without employeeId, searchKey is compared with the user name ignoring case; with it,
        // employeeId is compared with the user name minus its first character, for example a user
        // name "A100" matches employeeId "100".
        return TextUtils.isEmpty(employeeId) ? searchKey.equalsIgnoreCase(Commons.getUserName()) : employeeId
                .equalsIgnoreCase(Commons.getUserName().substring(1));
    }

    private ContactEntity requestMsgAndJid()
    {
        // Uses the same key choice as isCurrentUser; since this runs inside doInBackground, the
        // request stays off the main thread.
        String para = TextUtils.isEmpty(employeeId) ? searchKey : employeeId;
        UpdateUserMsgAndJidRequest msgAndJidManager = new UpdateUserMsgAndJidRequest(this);
        return msgAndJidManager.execute(para);
    }

    /**
     * Copies the pressed value to the clipboard.
     */
    @Override
    public boolean onLongClick(View v)
    {
        // Always returns true, which consumes the long press so that the row's click action does
        // not also fire.
        switch (v.getId())
        {
        case R.id.vcardtelephoneid:
            // Copies the formatted text shown in the view, that is the output of getArrayListStr,
            // not the raw number list.
            ClipboardManagers(mobileTelphone.getText().toString());
            break;

        case R.id.vcard_inter_telephoneid:
            ClipboardManagers(interPhone.getText().toString());
            break;

        case R.id.w3s_details_address:
            ClipboardManagers(address.getValueText());
            break;

        default:
            break;
        }
        return true;
    }

    private void ClipboardManagers(String content)
    {
        // Blank content copies nothing and shows no toast.
        if (content.trim().length() == 0)
            return;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(content);
        Toast.makeText(VcardActivity.this, getString(R.string.w3_vait_copy), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
