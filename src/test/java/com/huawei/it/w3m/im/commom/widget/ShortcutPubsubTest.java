/*
 * Uses the details menu's shortcut item and polls the application's broadcasts for an
 * INSTALL_SHORTCUT request. Its name and tap intent are checked. The tap intent is replayed: the
 * splash screen starts PubsubActivity, which in turn starts the chat for HX0001. Each screen is
 * built from the intent recorded by the previous one, so the whole chain runs without the
 * launcher.
 */
package com.huawei.it.w3m.im.commom.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.PubsubActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;

import huawei.w3.MainActivity;
import huawei.w3.welcome.W3SplashScreenActivity;

/**
 * The details menu's "shortcut" asks the launcher for a desktop shortcut named after the number; tapping
 * it (the host's splash screen with the number's URI) opens the number's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutPubsubTest {

    @Test
    public void shortcutOpensTheChat() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0001");
        W3PubSubDetailsActivity details = Pubsubs.openDetails(main, "IT Service");
        Screen.menu(details.findViewById(R.id.w3_right_button), R.id.btn_shortcut);
        // The shortcut broadcast is sent asynchronously, so it is polled for up to 20 seconds.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return installed() != null;
            }
        });
        Intent shortcut = installed();
        assertEquals("IT Service", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The tap intent is carried inside the shortcut broadcast as a parcelable extra.
        Intent tap = (Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(W3SplashScreenActivity.class.getName(), tap.getComponent().getClassName());

        // Building the splash screen with the tap intent is what triggers its start of
        // PubsubActivity, recorded on the application.
        Robolectric.buildActivity(W3SplashScreenActivity.class, tap).setup();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PubsubActivity.class.getName(), open.getComponent().getClassName());
        PubsubActivity pubsub = Robolectric.buildActivity(PubsubActivity.class, open).setup().get();
        // PubsubActivity forwards to the chat itself, which is read from its own shadow.
        Intent opened = shadowOf(pubsub).getNextStartedActivity();
        assertEquals(PublicNoChatListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("HX0001", opened.getStringExtra("chatId"));
    }

    /**
     * Returns the first INSTALL_SHORTCUT broadcast the application has sent, or null while there
     * is none.
     */
    private static Intent installed() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
