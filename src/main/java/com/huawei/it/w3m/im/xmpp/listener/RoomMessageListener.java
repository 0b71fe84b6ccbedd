package com.huawei.it.w3m.im.xmpp.listener;

import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;

/**
 * Told each incoming group message that is not a room event and not our own; called on the XMPP dispatch thread.
 */
public interface RoomMessageListener {
    void onMessage(RoomMessage message);
}
