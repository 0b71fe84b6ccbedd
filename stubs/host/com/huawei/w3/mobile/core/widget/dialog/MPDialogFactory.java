/*
 * Stand-in for the host framework: makes the framework's alerts. They take no Context, so they are
 * shown on the screen in front (MPFragmentActivity.getFrontActivity) as an android AlertDialog,
 * left/middle/right being the negative/neutral/positive buttons.
 */
package com.huawei.w3.mobile.core.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.utility.LogTools;

public class MPDialogFactory {

    private static final MPDialogFactory INSTANCE = new MPDialogFactory();

    public static MPDialogFactory getInstance() {
        return INSTANCE;
    }

    public IDialog createMJetDialog() {
        return new MJetDialog();
    }

    private static class MJetDialog implements IDialog {

        private String title;

        private String body;

        private boolean buttonsShown = true;

        private boolean cancelable = true;

        private boolean canceledOnTouchOutside = true;

        private final String[] buttonTexts = new String[3];

        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        @Override
        public void setTitleText(String title) {
            this.title = title;
        }

        @Override
        public void setBodyText(String body) {
            this.body = body;
        }

        @Override
        public void setBottomVisibility(int visibility) {
            buttonsShown = visibility == View.VISIBLE;
        }

        @Override
        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public void setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
        }

        @Override
        public void setLeftButton(String text, DialogInterface.OnClickListener listener) {
            buttonTexts[0] = text;
            listeners[0] = listener;
        }

        @Override
        public void setMiddleButton(String text, DialogInterface.OnClickListener listener) {
            buttonTexts[1] = text;
            listeners[1] = listener;
        }

        @Override
        public void setRightButton(String text, DialogInterface.OnClickListener listener) {
            buttonTexts[2] = text;
            listeners[2] = listener;
        }

        @Override
        public void show() {
            Activity activity = MPFragmentActivity.getFrontActivity();
            if (activity == null || activity.isFinishing()) {
                LogTools.w("MPDialogFactory", "no screen to show the dialog on: " + title);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
                    .setCancelable(cancelable);
            if (buttonsShown) {
                if (buttonTexts[0] != null) {
                    builder.setNegativeButton(buttonTexts[0], listeners[0]);
                }
                if (buttonTexts[1] != null) {
                    builder.setNeutralButton(buttonTexts[1], listeners[1]);
                }
                if (buttonTexts[2] != null) {
                    builder.setPositiveButton(buttonTexts[2], listeners[2]);
                }
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.show();
        }
    }
}
