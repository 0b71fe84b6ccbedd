/*
 * Adds and removes friends through the Smack roster of the session's current connection. Both
 * methods turn a plain account into a bare JID through the session and wrap any failure into an
 * XmppException tagged with the operation name. The class is a stateless singleton.
 */
package com.huawei.it.w3m.im.xmpp.action;

import com.huawei.it.w3m.im.xmpp.core.XmppSession;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.EntityBareJid;

/**
 * Friends: roster entries with a presence subscription. The other side's client approves our request and
 * adds us back (see XmppSession).
 */
public class XmppContactAction {

    private static final XmppContactAction INSTANCE = new XmppContactAction();

    private XmppContactAction() {
    }

    public static XmppContactAction getInstance() {
        return INSTANCE;
    }

    public void addFriend(String account) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            // The entry is created with no nickname and no groups, and a presence subscription
            // request is sent.
            Roster.getInstanceFor(session.requireConnection())
                    .createItemAndRequestSubscription(session.userJid(account), null, null);
        } catch (Exception e) {
            throw XmppSession.wrap("ADD_FRIEND", e);
        }
    }

    public void removeFriend(String account) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            Roster roster = Roster.getInstanceFor(session.requireConnection());
            EntityBareJid jid = session.userJid(account);
            RosterEntry entry = roster.getEntry(jid);
            // An account that is not in the roster is skipped without an error.
            if (entry != null) {
                roster.removeEntry(entry);
            }
        } catch (Exception e) {
            throw XmppSession.wrap("REMOVE_FRIEND", e);
        }
    }
}
