package com.huawei.it.w3m.im.xmpp.listener;

import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;

/**
 * Told each room event, live ones on the XMPP dispatch thread and offline ones by the REST sync.
 */
public interface RoomEventListener {
    void onEvent(RoomEvent event);
}
