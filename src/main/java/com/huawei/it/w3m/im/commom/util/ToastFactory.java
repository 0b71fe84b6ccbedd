/*
 * Builds Android toasts from a string or a string resource, with short duration as the default.
 * Every makeText overload ends in Toast.makeText, and showToast adds a guard before showing.
 */
package com.huawei.it.w3m.im.commom.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastFactory {

	public static Toast makeText(Context context, String charSequence) {
		return makeText(context, charSequence, Toast.LENGTH_SHORT);
	}

	public static Toast makeText(Context context, int resId) {
		String charSequence = context.getString(resId);
		return makeText(context, charSequence);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getString(resId), duration);
	}

	public static Toast makeText(Context context, String charSequence,
			int duration) {
		return Toast.makeText(context, charSequence, duration);
	}

	public static void showToast(Context context, String text, int duration) {
		// Null contexts and finishing activities are skipped; the cast means callers must pass an
		// Activity.
		if (context == null || ((Activity) context).isFinishing()) {
			return;
		}
		Toast toast = makeText(context, text, duration);
		toast.show();
	}
}
