/*
 * Schedules one timer for a CC session through the system AlarmManager and reports it to a
 * Callback. init registers a private broadcast receiver, and start arms a single alarm that
 * broadcasts the receiver's action after the given number of seconds. The receiver then clears the
 * pending intent and calls alarmExecute. cancel drops a pending alarm and destroy unregisters the
 * receiver, so alarms reach the callback only between init and destroy.
 */
package com.huawei.it.w3m.im.subscription.cc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;

class CCAlarmController extends CCTimerController {
    private Callback callback;
    /**
     * Non-null only while an alarm is armed; it is cleared by cancel or when the alarm fires.
     */
    private PendingIntent pendingIntent;
    private final AlarmManager am = (AlarmManager) W3mApp.getInstance().
            getSystemService(Context.ALARM_SERVICE);
    private AlarmBroadcastReceiver receiver;

    @Override
    public void init(PubsubEntity pubsub) {
        // Registered on the application context, so delivery does not depend on any activity; the
        // pubsub argument is not used.
        receiver = new AlarmBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AlarmBroadcastReceiver.ACTION);
        W3mApp.getInstance().registerReceiver(receiver, filter);
    }

    @Override
    public void destroy() {
        if (receiver != null) {
            W3mApp.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void start(long time, Callback callback) {
        // Any earlier alarm is cancelled first, so at most one is armed at a time.
        cancel();
        this.callback = callback;
        Intent intent = new Intent();
        intent.setAction(AlarmBroadcastReceiver.ACTION);
        // The same request code 0 and the same action yield a matching PendingIntent on each call.
        pendingIntent = PendingIntent.getBroadcast(W3mApp.getInstance(), 0, intent, 0);
        //在4.4及以上版本，set所设置的任务时间可能不准确，使用setExact保证闹钟执行时间正确
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // time is in seconds: for example, start(30, cb) fires about 30000 ms after now in
            // wall-clock time and wakes the device.
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, pendingIntent);
        }
    }

    @Override
    public void cancel() {
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
            pendingIntent = null;
        }
    }

    private class AlarmBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION = "alarm run";

        public AlarmBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION.equals(intent.getAction())) {
                return;
            }
            // Clearing the reference marks the alarm as spent, so a later cancel has nothing to
            // cancel.
            pendingIntent = null;

            if (callback != null) {
                Log.i("tag", "AlarmBroadcastReceiver alarmExecute");
                callback.alarmExecute();
            }
        }
    }
}
