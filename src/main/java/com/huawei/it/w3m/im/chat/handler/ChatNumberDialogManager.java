/*
 * Shows a tap-to-act dialog for a phone number found in a chat, offering to copy it to the
 * clipboard, call it through TelephonyUtils, or open the system screen for adding a contact. The
 * options come from a string-array resource and are matched by text against three separate string
 * resources, so the array entries must equal those strings exactly. One builder is reused across
 * calls, and the latest dialog is kept for getDialog.
 */
package com.huawei.it.w3m.im.chat.handler;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.w3.mobile.core.utility.TelephonyUtils;

/**
 * 聊天号码处理类
 */
public class ChatNumberDialogManager {
    private Context context;

    private AlertDialog.Builder builder;

    private Dialog dialog;

    private ClipboardManager mClipboardManager;

    public ChatNumberDialogManager(Context context) {
        super();
        this.context = context;
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @SuppressLint("NewApi")
    private void doCopy(String str) {
        // Stored as plain text; the label is only a description for the clipboard entry.
        mClipboardManager.setPrimaryClip(ClipData.newPlainText("Simple text", str));
    }

    /**
     * 启动系统Activity 将电话号码添加到联系人
     * 
     * @param phone 号码
     */
    private void insertContact(String phone) {
        // Opens the system contact-insert screen with the number prefilled through the "phone"
        // extra; the user still has to save it.
        Intent intent = new Intent("android.intent.action.INSERT");
        intent.setType("vnd.android.cursor.dir/contact");
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    /**
     * 生成对话框
     * 
     * @param builder AlertDialog.Builder 对象
     * @param number 号码
     * @return 返回builder对象
     */
    private AlertDialog.Builder builderDialog(AlertDialog.Builder builder, final String number) {
        final Resources res = context.getResources();
        final String copy = res.getString(R.string.w3s_copy);
        String call = res.getString(R.string.number_dialog_menu1);
        String addToContact = res.getString(R.string.number_dialog_menu2);
        final String[] stringArray = res.getStringArray(R.array.w3s_number_dialog_option);
        builder.setItems(stringArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped entry is compared by its text. An entry equal to none of the three
                // strings does nothing.
                String todo = stringArray[which];
                if (todo.equals(copy)) {
                    ChatNumberDialogManager.this.doCopy(number);
                } else if (todo.equals(call)) {
                    TelephonyUtils.makeCall(ChatNumberDialogManager.this.context, number);
                } else if (todo.equals(addToContact)) {
                    ChatNumberDialogManager.this.insertContact(number);
                }
            }
        });
        return builder;
    }

    /**
     * 生产Dialog对象
     * 
     * @param number
     *            号码
     */
    public void onCreateDialog(String number) {
        // A null or empty number shows nothing.
        if (!TextUtils.isEmpty(number)) {
            if (builder == null) {
                builder = new AlertDialog.Builder(context);
            }
            // Each call replaces the builder's items and listener, so the new dialog acts on this
            // number.
            builderDialog(builder, number);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle(number + context.getResources().getString(R.string.number_dialog_title));
            dialog.show();
        }

    }

    /**
     * 返回同一个对象
     */
    public Dialog getDialog() {
        // If no dialog has been shown yet, an empty dialog is created and kept, so callers never
        // receive null.
        if (dialog == null) {
            builder = new AlertDialog.Builder(context);
            dialog = builder.create();
        }
        return dialog;
    }

}
