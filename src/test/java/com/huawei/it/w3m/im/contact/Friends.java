package com.huawei.it.w3m.im.contact;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.roster.Roster;

import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.xmpp.action.XmppContactAction;
import com.huawei.it.w3m.im.xmpp.core.XmppSession;
import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Another person adds the settings' user as a friend (a roster subscription request the user receives at
 * the next login). Earlier runs may have left the two linked, so both first drop each other, each after
 * the requests waiting for them at login have been answered.
 */
public final class Friends {

    private Friends() {
    }

    public static void addedBy(final String adder) throws Exception {
        final String me = HostSettings.get("user.account");
        Services.asUser(me, new Callable<Void>() {
            public Void call() throws Exception {
                settle();
                XmppContactAction.getInstance().removeFriend(adder);
                return null;
            }
        });
        Services.asUser(adder, new Callable<Void>() {
            public Void call() throws Exception {
                settle();
                XmppContactAction.getInstance().removeFriend(me);
                XmppContactAction.getInstance().addFriend(me);
                return null;
            }
        });
    }

    private static void settle() throws Exception {
        Roster.getInstanceFor(XmppSession.getInstance().requireConnection()).reloadAndWait();
        Thread.sleep(1000);
    }
}
