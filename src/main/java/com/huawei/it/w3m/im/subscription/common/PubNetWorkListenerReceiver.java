/*
 * Android broadcast receiver whose onReceive accepts the context and intent and takes no action on
 * them.
 */
package com.huawei.it.w3m.im.subscription.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * @ClassName: PubNetWorkListenerReceiver
 */
public class PubNetWorkListenerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
