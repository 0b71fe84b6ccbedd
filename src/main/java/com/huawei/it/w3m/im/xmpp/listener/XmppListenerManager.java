/*
 * Keeps one process-wide set of listener lists, one per kind of XMPP callback, reached through
 * getInstance. Each kind has a getter plus add and remove methods that act directly on that kind's
 * list. The manager itself never calls a listener, so dispatching is left to whoever reads a list
 * through its getter. Because every list is a CopyOnWriteArrayList, each add or remove copies the
 * backing array, and an iteration sees the list as it was when it began.
 */
package com.huawei.it.w3m.im.xmpp.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app's listeners of the XMPP layer. The lists are copy-on-write: the XMPP threads walk them while
 * the UI adds and removes.
 */
public class XmppListenerManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller gets
     * the same lists.
     */
    private static final XmppListenerManager INSTANCE = new XmppListenerManager();

    /**
     * Each list is final and handed out as is, so the add and remove methods and the getters all
     * reach the same object.
     */
    private final List<XmppStatusListener> xmppStatusListeners = new CopyOnWriteArrayList<XmppStatusListener>();

    private final List<RoomEventListener> roomEventListeners = new CopyOnWriteArrayList<RoomEventListener>();

    private final List<UserPresenceListener> userPresenceListeners = new CopyOnWriteArrayList<UserPresenceListener>();

    private final List<PubsubEventListener> pubsubEventListeners = new CopyOnWriteArrayList<PubsubEventListener>();

    private final List<UserMessageListener> userMessageListeners = new CopyOnWriteArrayList<UserMessageListener>();

    private final List<RoomMessageListener> roomMessageListeners = new CopyOnWriteArrayList<RoomMessageListener>();

    private final List<PubsubMessageListener> pubsubMessageListeners = new CopyOnWriteArrayList<PubsubMessageListener>();

    private XmppListenerManager() {
    }

    public static XmppListenerManager getInstance() {
        return INSTANCE;
    }

    public List<XmppStatusListener> getXmppStatusListeners() {
        // Returns the live list, not a copy: a caller that adds to or removes from it changes what
        // every other reader sees, while a loop already running over it is unaffected by those
        // changes.
        return xmppStatusListeners;
    }

    public void addXmppStatusListener(XmppStatusListener listener) {
        // Nothing checks for duplicates: adding the same listener twice puts it in the list twice,
        // so anyone walking the list meets it twice, and one remove takes out only the first
        // occurrence.
        xmppStatusListeners.add(listener);
    }

    public void removeXmppStatusListener(XmppStatusListener listener) {
        // Removal matches with equals; removing a listener that was never added leaves the list
        // unchanged.
        xmppStatusListeners.remove(listener);
    }

    public List<RoomEventListener> getRoomEventListeners() {
        return roomEventListeners;
    }

    public void addRoomEventListener(RoomEventListener listener) {
        roomEventListeners.add(listener);
    }

    public void removeRoomEventListener(RoomEventListener listener) {
        roomEventListeners.remove(listener);
    }

    public List<UserPresenceListener> getUserPresenceListeners() {
        return userPresenceListeners;
    }

    public void addUserPresenceListener(UserPresenceListener listener) {
        userPresenceListeners.add(listener);
    }

    public void removeUserPresenceListener(UserPresenceListener listener) {
        userPresenceListeners.remove(listener);
    }

    public List<PubsubEventListener> getPubsubEventListeners() {
        return pubsubEventListeners;
    }

    public void addPubsubEventListener(PubsubEventListener listener) {
        pubsubEventListeners.add(listener);
    }

    public void removePubsubEventListener(PubsubEventListener listener) {
        pubsubEventListeners.remove(listener);
    }

    public List<UserMessageListener> getUserMessageListeners() {
        return userMessageListeners;
    }

    public void addUserMessageListener(UserMessageListener listener) {
        userMessageListeners.add(listener);
    }

    public void removeUserMessageListener(UserMessageListener listener) {
        userMessageListeners.remove(listener);
    }

    public List<RoomMessageListener> getRoomMessageListeners() {
        return roomMessageListeners;
    }

    public void addRoomMessageListener(RoomMessageListener listener) {
        roomMessageListeners.add(listener);
    }

    public void removeRoomMessageListener(RoomMessageListener listener) {
        roomMessageListeners.remove(listener);
    }

    public List<PubsubMessageListener> getPubsubMessageListeners() {
        return pubsubMessageListeners;
    }

    public void addPubsubMessageListener(PubsubMessageListener listener) {
        pubsubMessageListeners.add(listener);
    }

    public void removePubsubMessageListener(PubsubMessageListener listener) {
        pubsubMessageListeners.remove(listener);
    }
}
