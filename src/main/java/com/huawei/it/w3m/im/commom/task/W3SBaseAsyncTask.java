/*
 * Base for AsyncTasks that carry a Context, an optional request callback and progress-dialog hooks
 * for subclasses. Its one built-in behaviour is in onPostExecute: it dismisses the progress dialog
 * only when setBindDialog(true) was called and a subclass makes isShowProgressDialog return true.
 * The style and show-progress methods do nothing unless they are overridden.
 */
package com.huawei.it.w3m.im.commom.task;

import android.content.Context;
import android.os.AsyncTask;

import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.w3.mobile.core.widget.dialog.progress.IProgressDialog;
import com.huawei.w3.mobile.core.widget.dialog.progress.IRequestProgressDilaog;
import com.huawei.w3.mobile.core.widget.dialog.progress.MPRequestProgressDialog;

public abstract class W3SBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Context context;
    private boolean       bindDialog        = false;
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    protected final String LOG_TAG            = getClass().getSimpleName();
    private IProgressDialog          progressDialog;
    private IRequestProgressDilaog   requestProgressDilaog = null;
    private IW3SRequestCallBack      requestCallBack;

    public W3SBaseAsyncTask(Context context) {
        this.context = context;
    }

    public W3SBaseAsyncTask(Context context, IW3SRequestCallBack requestCallBack) {
        this.context = context;
        this.requestCallBack = requestCallBack;
    }

    /**
     * 是否已绑定进度条
     */
    public boolean isBindDialog() {
        return bindDialog;
    }

    /**
     * 设置是否绑定进度条
     *
     * @param bindDialog
     */
    public void setBindDialog(boolean bindDialog) {
        this.bindDialog = bindDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (bindDialog) {
            // With the default isShowProgressDialog, nothing is dismissed here.
            if (isShowProgressDialog()) {
                getProgressDialog().dismiss();
            }
        }
    }
    public IRequestProgressDilaog getRequestProgressDilaog() {
        // Creates an MPRequestProgressDialog on the first call and returns that instance
        // afterwards, unless a dialog was set.
        return requestProgressDilaog == null ? requestProgressDilaog =  new MPRequestProgressDialog() : requestProgressDilaog;
    }

    public void setRequestProgressDilaog(IRequestProgressDilaog requestProgressDilaog) {
        this.requestProgressDilaog = requestProgressDilaog;
    }

    /**
     * 是否显示进度条
     */
    protected boolean isShowProgressDialog(){
       // Defaults to false; a subclass that shows a dialog overrides this so onPostExecute
       // dismisses it.
       return false;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * 获取进度条
     */
    public IProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * 设置进度条style
     * @param progressStyle
     */
    public void setProgressStyle(int progressStyle) {
    }

    /**
     * 获取进度条style
     */
    protected int getProgressStyle(){
        return 0;
    }

    /**
     * 设置显示进度条
     * @param progressStyle
     */
    public void showDefaultProgress(int progressStyle){
        // Only forwards to setProgressStyle, whose body here is empty, so it has an effect only in
        // subclasses that override it.
        setProgressStyle(progressStyle);
    }
    public IW3SRequestCallBack getRequestCallBack() {
        return requestCallBack;
    }

    public void setRequestCallBack(IW3SRequestCallBack requestCallBack) {
        this.requestCallBack = requestCallBack;
    }
}
