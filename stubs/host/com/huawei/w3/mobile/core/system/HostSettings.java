/*
 * Stand-in for the host framework: the settings of a run (gateway URL, XMPP host, port and domain,
 * the logged-in account and password, language, the key shared with the platform stand-in).
 * Read from conf/w3m.properties, or the file named by -Dw3m.settings or $W3M_SETTINGS; -Dw3m.<key> overrides one key;
 * a key found nowhere takes its default, which is this machine.
 */
package com.huawei.w3.mobile.core.system;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class HostSettings {

    private static final String[][] DEFAULTS = {
        {"gateway.url", "http://127.0.0.1:8380"}, {"platform.port", "8380"},
        {"xmpp.host", "127.0.0.1"}, {"xmpp.port", "5222"}, {"xmpp.domain", "w3m.local"},
        {"user.account", "z00100001"}, {"user.password", "w3m123"}, {"language", "en"},
        {"debug.mode", "13"}, {"version.name", "W3.Android.1.0"}, {"aes.key", "w3mSharedKey2026"},
        {"platform.account", "svc"}, {"platform.password", "svc123"}};

    private static Properties props;

    private HostSettings() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            for (String[] kv : DEFAULTS) {
                props.setProperty(kv[0], kv[1]);
            }
            String file = System.getenv("W3M_SETTINGS");
            try (InputStream in = new FileInputStream(System.getProperty("w3m.settings",
                    file != null ? file : "conf/w3m.properties"))) {
                props.load(in);
            } catch (IOException e) {
                // no settings file: the defaults stand
            }
        }
        return props;
    }

    public static String get(String key) {
        String value = System.getProperty("w3m." + key);
        return value != null ? value : props().getProperty(key);
    }

    public static int getInt(String key) {
        return Integer.parseInt(get(key).trim());
    }

    /** Changes one setting for the rest of the process (a test or a login switching the user). */
    public static synchronized void set(String key, String value) {
        props().setProperty(key, value);
        System.clearProperty("w3m." + key);
    }
}
