package com.huawei.it.w3m.im.contact;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.roster.Roster;

import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.xmpp.action.XmppContactAction;
import com.huawei.it.w3m.im.xmpp.core.XmppSession;
import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Friend requests to the settings' user (a roster subscription request the user receives at the next login, so
 * call these after any Services.asUser of the user, whose login would take the request in unseen). Earlier runs
 * may have left them linked, so each first drops the other, after the requests waiting for it at login have been
 * answered.
 */
public final class Friends {

    private Friends() {
    }

    /** Each account asks the user anew to be friends. */
    public static void befriend(String... accounts) throws Exception {
        final String me = HostSettings.get("user.account");
        for (String account : accounts) {
            Services.asUser(account, new Callable<Void>() {
                public Void call() throws Exception {
                    settle();
                    XmppContactAction.getInstance().removeFriend(me);
                    XmppContactAction.getInstance().addFriend(me);
                    return null;
                }
            });
        }
    }

    /** The user drops the adder, then the adder asks the user anew to be friends. */
    public static void addedBy(final String adder) throws Exception {
        Services.asUser(HostSettings.get("user.account"), new Callable<Void>() {
            public Void call() throws Exception {
                settle();
                XmppContactAction.getInstance().removeFriend(adder);
                return null;
            }
        });
        befriend(adder);
    }

    /** The account asks the user, online in the app, to be friends; returns once the app holds the new friend. */
    public static void befriendOnline(final String account) throws Exception {
        try (Peer peer = Peer.login(account)) {
            peer.befriend(HostSettings.get("user.account"));
            Services.waitFor(30000, new Callable<Boolean>() {
                public Boolean call() {
                    return ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, account);
                }
            });
        }
    }

    private static void settle() throws Exception {
        Roster.getInstanceFor(XmppSession.getInstance().requireConnection()).reloadAndWait();
        Thread.sleep(1000); // the requests waiting at login are answered first
    }
}
