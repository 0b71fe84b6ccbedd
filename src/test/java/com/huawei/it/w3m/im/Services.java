package com.huawei.it.w3m.im;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.huawei.it.w3m.im.xmpp.action.XmppAuthenticationAction;
import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * What the tests that talk to the backend share: prosody and the platform stand-in (bin/test starts them for
 * the whole run; a test run alone starts them here and stops them when its JVM ends); another data-file user
 * acting through the module's own XMPP layer.
 */
public final class Services {

    private static boolean started;

    private Services() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        if (new ProcessBuilder("bash", "bin/services", "status").start().waitFor() == 0) {
            return;
        }
        run("start");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    Services.run("stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static void run(String command) throws Exception {
        Process p = new ProcessBuilder("bash", "bin/services", command).directory(new File(".")).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("bin/services " + command + " failed");
        }
    }

    /** Runs the work logged in to XMPP as another account of the data file, then logs out again. */
    public static <T> T asUser(String account, Callable<T> work) throws Exception {
        String me = HostSettings.get("user.account");
        HostSettings.set("user.account", account);
        try {
            XmppAuthenticationAction.getInstance().login();
            waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return XmppAuthenticationAction.getInstance().isAuthenticated();
                }
            });
            return work.call();
        } finally {
            XmppAuthenticationAction.getInstance().logout();
            HostSettings.set("user.account", me);
        }
    }

    private static long clock = System.currentTimeMillis();

    /** Runs the main looper, its clock moved on by the real time since the last call, so delayed posts run when due. */
    public static void idle() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
    }

    /** Lets ms pass on the wall clock, the main looper running (its clock moving with real time) meanwhile. */
    public static void idle(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        waitFor(ms + 1000, new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
        idle();
    }

    /** Runs the main looper (its clock moving with real time) until the condition holds; fails after timeoutMs. */
    public static void waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(100);
        }
    }
}
