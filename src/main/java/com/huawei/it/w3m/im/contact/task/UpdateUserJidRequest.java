/*
 * Asks the server whether an account has used the chat service and records the answer on the
 * matching local contact. execute keeps the account in a field and sends an asynchronous request
 * built by RequestUserJidRequest. On a non-empty response, updateUserMsg marks the contact as a
 * chat user when a last login date is present. Both callback paths dismiss the progress dialog
 * that showDialog may have opened.
 */
package com.huawei.it.w3m.im.contact.task;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新用户jid
 */
public class UpdateUserJidRequest {

    private Context mContext;

    /**
     * Read only when the response arrives, so a second execute before then makes the first
     * response update the second account's contact.
     */
    private String account;

    /**
     * W3ProgressDialog
     */
    private IW3ProgressDialog pdialog;

    public UpdateUserJidRequest(Context context) {
        mContext = context;
    }

    public void execute(String account) {
        this.account = account;

        // 组装url
        String url = RequestUserJidRequest.getIsIMUrl(account);

        RequestUserJidRequest request = new RequestUserJidRequest(url);
        MPHttpManager.asyncRequest(request, new Callback() {

            @Override
            public void onResponse(MPHttpResult result) {
                // 保存结果到数据库
                if (!TextUtils.isEmpty(result.getResult())) {
                    updateUserMsg(result.getResult());
                }
                // Dismissed on success and failure alike, but only if showDialog created the
                // dialog and it is still showing.
                if (pdialog != null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
            }

            @Override
            public void onFailure(Request<?> req, MPHttpException error) {
                // The error is shown to the user through the default policy, and the local contact
                // is left unchanged.
                MPHttpExceptionHandler handler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(mContext));
                handler.dealException(req, error);

                if (pdialog != null && pdialog.isShowing()) {
                    pdialog.dismiss();
                }
            }
        });
    }

    private void updateUserMsg(String result) {
        ContactDBHelper contactHelper = ContactDBHelper.getInstance();

        ContactEntity contactVO = contactHelper.findByAccount(account);
        // An account with no local contact is skipped, since this method only updates and never
        // inserts.
        if (contactVO == null) {
            return;
        }
        try {
            // A malformed response throws here and is only logged, so the contact keeps its old
            // values. {"lastLoginDate":"x"} marks the contact as a chat user, and {} does not.
            JSONObject jsonObject = new JSONObject(result);

            String lastDate = jsonObject.optString("lastLoginDate");

            // 是否已开通，判断是否返回了最近登录时间
            boolean isOpen = !TextUtils.isEmpty(lastDate);
            contactVO.contactsId = account;
            contactVO.isMchatUser = isOpen;
            contactHelper.update(contactVO);
        } catch (JSONException e) {
            LogTools.e("UpdateUserJidManager", e);
        }

    }

    /**
     * 根据域和工号获得用户的jid
     *
     * @param domainName
     *            域
     * @param account
     *            工号
     * @return
     */
    public static String getJid(String domainName, String account) {
        // A null or empty domain gives an empty string. Otherwise the formatted jid is lowercased
        // with the default locale.
        return TextUtils.isEmpty(domainName) ? "" : XmppUtil.format2SimpleJid(account, domainName).toLowerCase(Locale.getDefault());
    }

    /**
     * 进度条
     */
    public void showDialog() {
        // Created once and reused across calls.
        if (pdialog == null) {
            pdialog = IMDialogFactory.getInstance().createProgressDialog(mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        }
        pdialog.show();
    }
}
