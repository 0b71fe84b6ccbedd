/*
 * Receives network-change broadcasts and reports the current network to a single registered
 * delegate. On each broadcast it reads the state from NetworkUtils rather than from the intent: 2
 * calls onMobileNetwork, 1 calls onWifiNetwork, and any other value calls onNone. The state is
 * then stored in a static field, so every instance shares the last value seen.
 */
package com.huawei.it.w3m.im.commom.brocast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

public class NetworkBroadcastReciever extends BroadcastReceiver {
    //上次的网络状态（1 wifi,2 mobile,0 无网络）
    private static int lastNetworkState = 0;

    /**
     * Only one delegate is held, so a later call to setNetworkListener replaces the earlier one.
     */
    private onNetworkChangeDelegate networkDelegate = null;

    /**
     * 设置监听器
     *
     * @param delegate 动作接收的代理
     */
    public void setNetworkListener(onNetworkChangeDelegate delegate) {
        this.networkDelegate = delegate;
    }

    public interface onNetworkChangeDelegate {
        void onWifiNetwork();

        void onMobileNetwork();

        void onNone();
    }

    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            int state = NetworkUtils.getNetworkState();
            if (state == 2) {
                if (networkDelegate != null) {
                    LogTools.d("当前网络为：MOBILE");
                    networkDelegate.onMobileNetwork();
                }
            } else if (state == 1) {
                if (networkDelegate != null) {
                    LogTools.d("当前网络为：WIFI");
                    networkDelegate.onWifiNetwork();
                }
            } else {
                if (networkDelegate != null) {
                    LogTools.d("当前无网络");
                    networkDelegate.onNone();
                }
            }

            // Written after the delegate call and even when no delegate is set, so inside a
            // callback getLastNetworkState still returns the previous state.
            lastNetworkState = state;
        }
    }

    public int getLastNetworkState() {
        return lastNetworkState;
    }
}
