/*
 * Stand-in for the host framework: hands a number to the phone's dialler or messaging app.
 */
package com.huawei.w3.mobile.core.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelephonyUtils {

    /** Opens the dialler with the number (the user confirms the call; no CALL_PHONE permission). */
    public static void makeCall(Context context, String number) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    public static void sendMessage(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
