package com.huawei.it.w3m.im;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import huawei.w3.MainActivity;

/**
 * The start of the program (bin/start runs it; it is not one of the tests): launches the manifest's
 * launcher activity under Robolectric as the host does, lets it log in and sync, and prints what
 * its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        String screen = settle(main, 30000);
        System.out.println("== " + MainActivity.class.getName());
        System.out.print(screen);
    }

    /** Starts the launcher activity of the manifest. */
    public static MainActivity launch() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Android's clock is Robolectric's own: set it to today
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        Class<?> type = Class.forName(launcher.activityInfo.name);
        return (MainActivity) Robolectric.buildActivity(type.asSubclass(MainActivity.class), intent).setup().get();
    }

    /** Runs the main looper (its clock moving with real time) until the screen has not changed for two seconds, at most timeoutMs. */
    public static String settle(final MainActivity main, long timeoutMs) throws Exception {
        final String[] screen = {main.describe()};
        final long[] stableSince = {System.currentTimeMillis()};
        try {
            Services.waitFor(timeoutMs, new Callable<Boolean>() {
                public Boolean call() {
                    String now = main.describe();
                    if (!now.equals(screen[0])) {
                        screen[0] = now;
                        stableSince[0] = System.currentTimeMillis();
                    }
                    return System.currentTimeMillis() - stableSince[0] >= 2000;
                }
            });
        } catch (AssertionError stillChanging) {
            // what it shows after timeoutMs
        }
        return screen[0];
    }
}
