/*
 * Base for chat-room tasks: subclasses do their work in doInBackground and return true or false.
 * onPostExecute turns that into onSuccess or onFailed on the stored callback with a null argument,
 * and skips the callback when none was given.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;

import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.task.W3SBaseAsyncTask;

public abstract class ChatAsyncTask extends W3SBaseAsyncTask<Void, Void, Boolean> {

    protected IW3SRequestCallBack requestCallBack;

    public ChatAsyncTask(Context context, IW3SRequestCallBack requestCallBack) {
        super(context);
        this.requestCallBack = requestCallBack;
    }

    @Override
    protected abstract Boolean doInBackground(Void... params);

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (requestCallBack != null) {
            if (result) {
                requestCallBack.onSuccess(null);
            } else {
                requestCallBack.onFailed(null);
            }
        }
    }

}
