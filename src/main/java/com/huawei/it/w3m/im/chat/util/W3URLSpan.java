/*
 * Clickable text span that opens its link according to the scheme. Tel numbers go to a number
 * dialog, http and https links to a view intent, and mailto addresses to a send-to chooser. Clicks
 * are ignored while the long-press operation dialog is showing.
 */
package com.huawei.it.w3m.im.chat.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.huawei.it.w3m.im.chat.fragment.MsgOpDialogFragment;
import com.huawei.it.w3m.im.chat.handler.ChatNumberDialogManager;

/**
 * 链接点击实践
 *
 */
public class W3URLSpan extends ClickableSpan {

    private String mUrl;
    private ChatNumberDialogManager dialogManager;
    private Context context;
    private MsgOpDialogFragment opDialog;

    public W3URLSpan(Context context, String url, MsgOpDialogFragment opDialog) {
        mUrl = url;
        this.context = context;
        // The dialog manager is created once per span with the same context used to start
        // activities.
        dialogManager = new ChatNumberDialogManager(context);
        this.opDialog = opDialog;
    }

    /**
     * Schemes are matched ignoring case, but the prefix is cut by length from the original string,
     * so "TEL:123" hands "123" to the dialog manager. A URL matching none of the prefixes does
     * nothing.
     */
    @Override
    public void onClick(View widget) {

        //判断长按操作思否显示，若显示，不在响应点击事件
        //判断是否显示
        if ((opDialog != null && !opDialog.getDialog().isShowing()) || opDialog == null) {
            if (mUrl.toLowerCase().startsWith("tel:")) {
                dialogManager.onCreateDialog(mUrl.substring("tel:".length()));
            }
            if (mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://")) {
                intentToWeb(mUrl);
            }
            if (mUrl.toLowerCase().startsWith("mailto:")) {
                sendEmail(context, mUrl.substring("mailto:".length()), "", "");
            }
        }
    }

    /**
     * 实现网页跳转功能
     *
     */
    private void intentToWeb(String text) {
        if (!TextUtils.isEmpty(text)) {
            Uri uri = Uri.parse(text);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);
        }
    }

    /**
     * 实现邮件跳转功能
     *
     */
    private void sendEmail(Context context, String emails, String subject, String text) {
        if (!TextUtils.isEmpty(emails)) {
            String[] email = {emails};
            //将address数组进行拆你分
            String[] emailAddtional = null;
            String em = email[0];
            if (email.length > 1) {
                emailAddtional = new String[email.length - 1];
                //获得发送给，抄送人邮箱地址
                for (int i = 1; i < email.length; i++) {
                    emailAddtional[i - 1] = email[i];
                }
            }
            // The address is trimmed and prefixed with "mailto: " to form the send-to URI. Subject
            // and body go in as extras, and onClick passes both as empty.
            Uri uri = Uri.parse(new StringBuilder().append("mailto: ")
                    .append(em.trim()).toString());
            Intent intent = new Intent(
                    Intent.ACTION_SENDTO, uri);
            if (emailAddtional != null) {
                //设置发送给，抄送人
                intent.putExtra(Intent.EXTRA_EMAIL, emailAddtional);
            }
            //设置主题
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            //设置内容
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Wrapped in a chooser with an empty title so the user picks which app handles the
            // mail.
            context.startActivity(
                    Intent.createChooser(intent, ""));
        }
    }

}
