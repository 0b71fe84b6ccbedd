/*
 * Changes the device's network through Robolectric's connectivity shadow and broadcasts the
 * change, then polls the chat tab's bar visibility. The bar starts hidden while online. It shows
 * once the network is gone, a tap starts the Wi-Fi settings, and the cross hides it at once. Going
 * offline again shows it, and a connected Wi-Fi network hides it.
 */
package com.huawei.it.w3m.im.commom.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;

import huawei.w3.MainActivity;

/** The chat tab shows a "no network" bar while offline; a tap opens the Wi-Fi settings, the cross hides it. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkBarTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void barFollowsTheNetwork() throws Exception {
        MainActivity main = Launch.launch();
        // Settling first lets the start-up network state reach the bar before it is checked as
        // hidden.
        Launch.settle(main, 5000);
        View bar = main.getTab(0).getView().findViewById(R.id.w3s_net_state_tips);
        assertEquals(View.GONE, bar.getVisibility());

        network(null);
        shown(bar, View.VISIBLE);
        bar.performClick();
        // The tap's start is read from the main activity's shadow, which records activities it
        // starts.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // The cross hides the bar synchronously, so this check does not poll.
        main.getTab(0).getView().findViewById(R.id.title_bar_net_close_tip).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // Losing the network again after the cross brings the bar back.
        network(null);
        shown(bar, View.VISIBLE);
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        shown(bar, View.GONE);
    }

    /** The device's network changes (null: none) and the system says so. */
    private static void network(NetworkInfo active) {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow change alone notifies no one; the broadcast below is what the app's receivers
        // see.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Polls up to 5 seconds, since the broadcast's effect on the bar is not immediate.
     */
    private static void shown(final View bar, final int visibility) throws Exception {
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return bar.getVisibility() == visibility;
            }
        });
    }
}
