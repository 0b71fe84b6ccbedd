/*
 * Offers a short action menu for one contact, titled with the contact's name: open a one-to-one
 * chat, call, or remove the friend. The contact is passed in the fragment arguments under the key
 * ContactEntity. The call action either dials directly or hands several numbers to
 * ContactSelectNumDialog. The remove task is kept in a field so that pressing back can cancel it.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.handler.VcardHandler;
import com.huawei.it.w3m.im.contact.task.RemoveFriendTask;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.List;

public class ContactShortcutDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {
    
    /**
     * Null until the remove action runs; read by onKey.
     */
    private RemoveFriendTask removeFriendTask;
    
    public static ContactShortcutDialogFragment getInstance(ContactEntity contactVO) {
        ContactShortcutDialogFragment dialog = new ContactShortcutDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ContactEntity", contactVO);
        dialog.setArguments(bundle);
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ContactEntity contactVO = (ContactEntity) getArguments().get("ContactEntity");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())//
        .setItems(getResources().getStringArray(R.array.w3s_contact_shortcuts), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row positions must match the order of entries in the w3s_contact_shortcuts
                // string array. Any entry beyond the third does nothing.
                switch(which) {
                case 0:
                    sendFastChat(contactVO, ChatEntity.ChatType.SINGLE);
                    break;
                case 1:
                    selectPhoneNum(contactVO);
                    break;
                case 2:
                    removeFriendTask = new RemoveFriendTask(getActivity(), contactVO, null);
                    removeFriendTask.setBindDialog(true);
                    removeFriendTask.execute();
                    break;
                default:
                    break;
                }
            }
        }).setTitle(contactVO.name).setOnKeyListener(this);
        return builder.create();
        
    }
    
    /**
     * Joins mobile numbers and then VoIP numbers, skipping a null list. With no numbers a toast is
     * shown, exactly one number is dialed at once, and two or more open the picker dialog, tagged
     * with the contact id.
     */
    private void selectPhoneNum(ContactEntity contactVO) {
        List<String> allNums = new ArrayList<String>();
        List<String> phoneNumbers = contactVO.getMobilePhones2List();
        if(phoneNumbers != null){
            allNums.addAll(phoneNumbers);
        }
        List<String> voip = contactVO.getMobileVoips2List();
        if(voip != null){
            allNums.addAll(voip);
        }
        
        switch(allNums.size()) {
        case 0:
            Toast.makeText(getActivity(), getResources().getString(R.string.w3s_no_num), Toast.LENGTH_SHORT).show();
            break;
        case 1:
            VcardHandler.getInstance().call(getActivity(), allNums.get(0));
            break;
        default:
            String[] nums = allNums.toArray(new String[allNums.size()]);
            ContactSelectNumDialog.getInstance(nums).show(getFragmentManager(), contactVO.contactsId);
        }
    }
    
    /**
     * Gets the conversation id for this contact and chat type from ConversationDbHelper and opens
     * ChatMsgActivity with it as the chatId extra.
     */
    private void sendFastChat(ContactEntity entityVO, String chatType) {
        ConversationDbHelper chatsHelper = ConversationDbHelper.getInstance();
        String chatId = chatsHelper.getChatId(entityVO.contactsId, chatType);
        Intent intent = new Intent(getActivity(), ChatMsgActivity.class);
        intent.putExtra("chatId", chatId);
        startActivity(intent);
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Commons.cancelAsyncTask(removeFriendTask);
        }
        // Returning false leaves the key unconsumed, so back still closes the dialog after the
        // task is cancelled.
        return false;
    }
}
