package com.huawei.it.w3m.im.xmpp.listener;

import com.huawei.it.w3m.im.xmpp.entity.packet.presence.UserPresence;

/**
 * Told the presences of other users that the app acts on (friend requests); called on the XMPP dispatch thread.
 */
public interface UserPresenceListener {
    void onUserPresence(UserPresence presence);
}
