/*
 * Shows a list of phone numbers in a dialog and dials the one the user taps through VcardHandler.
 * The numbers travel in the fragment arguments.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.contact.handler.VcardHandler;

public class ContactSelectNumDialog extends DialogFragment {
    
    public static final String NUMS = "allnums";
    
    public static ContactSelectNumDialog getInstance(CharSequence[] tels) {
        ContactSelectNumDialog dialog = new ContactSelectNumDialog();
        Bundle args = new Bundle();
        // The numbers are kept in arguments rather than in a field, because the framework keeps
        // arguments when it recreates the fragment.
        args.putCharSequenceArray(NUMS, tels);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] nums = getArguments().getCharSequenceArray(NUMS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setItems(nums, new DialogInterface.OnClickListener() {
            // which is the tapped row, an index into nums, because the list items are nums itself.
            public void onClick(DialogInterface dialog, int which) {
                if(nums != null){
                VcardHandler.getInstance().call(getActivity(), nums[which].toString());
                }
            }
        }).setTitle(R.string.w3s_select_num);
        return builder.create();
    }
}
