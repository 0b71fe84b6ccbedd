/*
 * login raises the wanted flag and runs connectUntilLoggedIn on the worker thread. logout lowers
 * the flag, wakes any retry wait and clears the connection. The connection listeners and
 * onAuthenticated compare their connection with the current one, so callbacks from a replaced or
 * dropped connection change nothing. Authentication and every incoming message are queued to the
 * dispatcher thread, where onMessage sorts each stanza by what it carries, in a fixed order, and
 * hands it to its listeners. The actions use requireConnection, joinRoom, roomJid, userJid, im and
 * wrap.
 */
package com.huawei.it.w3m.im.xmpp.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.xmpp.common.XmppConfig;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.XmppStatus;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.XmppMessage;
import com.huawei.it.w3m.im.xmpp.entity.packet.presence.UserPresence;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEvent;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEventType;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEventType;
import com.huawei.it.w3m.im.xmpp.listener.PubsubEventListener;
import com.huawei.it.w3m.im.xmpp.listener.PubsubMessageListener;
import com.huawei.it.w3m.im.xmpp.listener.RoomEventListener;
import com.huawei.it.w3m.im.xmpp.listener.RoomMessageListener;
import com.huawei.it.w3m.im.xmpp.listener.UserMessageListener;
import com.huawei.it.w3m.im.xmpp.listener.UserPresenceListener;
import com.huawei.it.w3m.im.xmpp.listener.XmppListenerManager;
import com.huawei.it.w3m.im.xmpp.listener.XmppStatusListener;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.time.EntityTimeManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one XMPP session of the app: connects and logs in with the settings' account, keeps the session up
 * (Smack's reconnection after a drop, a retry every RETRY_MS while the first login fails), joins the user's
 * rooms (kept as bookmarks), tells the status listeners every change, and turns incoming stanzas into the
 * app's messages and events. Incoming traffic is handled on one dispatch thread, in arrival order.
 */
public final class XmppSession {

    /** The envelope element every message of the app carries. */
    public static final String IM_ELEMENT = "im";

    public static final String IM_NAMESPACE = "urn:x-im:0";

    private static final String PAYLOAD_ELEMENT = "entry";

    private static final long RETRY_MS = 10000;

    private final String TAG = XmppSession.class.getSimpleName();

    private static final XmppSession INSTANCE = new XmppSession();

    /**
     * A login after a logout can queue here behind a loop that is still running. When the later
     * loop starts and a connection already exists, its while condition ends it at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(named("xmpp-login"));

    /**
     * One thread keeps arrival order. onAuthenticated, onMessage and the subscription notices
     * therefore never run at the same time.
     */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(named("xmpp-dispatch"));

    /** Ids of the room events already delivered (an event can come both to the room and as a copy). */
    private final Set<String> deliveredEvents = Collections.newSetFromMap(
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // When a 501st id is added, the oldest id is dropped, so at most 500 ids are
                    // kept, in insertion order. A repeat of an event whose id has been dropped
                    // would be delivered again.
                    return size() > 500;
                }
            }));

    /**
     * The retry wait in connectUntilLoggedIn sleeps on this lock, so logout can wake it at once
     * instead of waiting out RETRY_MS.
     */
    private final Object retryLock = new Object();

    /**
     * Set before each connect attempt and cleared by logout and by failed attempts. It is null
     * while logged out and between retries.
     */
    private volatile XMPPTCPConnection connection;

    /**
     * The value last passed to setStatus; null until the first change.
     */
    private volatile XmppStatus status;

    /**
     * True from login until logout. The login loop, its retry wait and the failure status all
     * check it.
     */
    private volatile boolean wanted;

    static {
        // Service-number payloads <entry xmlns="urn:x-im:0">{json}</entry> are read as elements with text.
        ProviderManager.addExtensionProvider(PAYLOAD_ELEMENT, IM_NAMESPACE, StandardExtensionElementProvider.INSTANCE);
    }

    private XmppSession() {
    }

    public static XmppSession getInstance() {
        return INSTANCE;
    }

    public XmppStatus getStatus() {
        return status;
    }

    public boolean isAuthenticated() {
        XMPPTCPConnection conn = connection;
        return conn != null && conn.isAuthenticated();
    }

    /** Starts the session in the background; a second call while it is wanted does nothing. */
    public synchronized void login() {
        if (wanted) {
            return;
        }
        // The flag is set before the task is queued, and login and logout are both synchronized,
        // so the check above and this set cannot interleave with a logout.
        wanted = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                connectUntilLoggedIn();
            }
        });
    }

    /** Ends the session (and any retry); the status listeners hear nothing more from it. */
    public synchronized void logout() {
        // Lowered before waking the retry wait, so the woken loop sees false in its while
        // condition and ends.
        wanted = false;
        synchronized (retryLock) {
            retryLock.notifyAll();
        }
        final XMPPTCPConnection conn = connection;
        // Cleared before disconnecting. Callbacks from the old connection then fail the conn ==
        // connection checks and report no status, and requireConnection fails from now on.
        connection = null;
        if (conn != null) {
            // Switched off first, so Smack does not reconnect the connection that is being closed.
            ReconnectionManager.getInstanceFor(conn).disableAutomaticReconnection();
            // off the caller's thread: the caller may be the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    conn.disconnect();
                }
            }, "xmpp-logout").start();
        }
    }

    /** The logged-in connection, for the actions. */
    public XMPPTCPConnection requireConnection() throws XmppException {
        // The volatile field is read once, so the check and the return use the same connection.
        XMPPTCPConnection conn = connection;
        // Also fails while a connection exists but is still connecting or reconnecting, because it
        // is not authenticated yet.
        if (conn == null || !conn.isAuthenticated()) {
            throw new XmppException("NOT_LOGGED_IN", "the XMPP session is not logged in");
        }
        return conn;
    }

    public String getAccount() {
        // Read from the settings on every call, so it follows a change made after login, while the
        // open connection keeps the account it logged in with.
        return XmppConfig.DEFAULT.getAccount();
    }

    /** The envelope of a message: its type, this client's resource, and the optional attributes given in pairs. */
    public static StandardExtensionElement im(MessageType type, String... attributes) {
        StandardExtensionElement.Builder builder = StandardExtensionElement.builder(IM_ELEMENT, IM_NAMESPACE)
                .addAttribute("type", (type == null ? MessageType.TEXT_PLAIN : type).getValue())
                .addAttribute("source", XmppConfig.DEFAULT.getResourceName());
        // Attributes come in name/value pairs. A trailing name without a value is ignored, and a
        // pair whose value is null or empty is left out. For example, im(type, "ext1", "a",
        // "ext2", "") adds only ext1="a".
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null && attributes[i + 1].length() > 0) {
                builder.addAttribute(attributes[i], attributes[i + 1]);
            }
        }
        return builder.build();
    }

    /** Wraps a Smack failure, keeping the server's error condition in the code. */
    public static XmppException wrap(String action, Exception e) {
        // Passed through unchanged, so the innermost code survives. For example, a BAD_ROOM_ID
        // from roomJid inside inRoom stays BAD_ROOM_ID.
        if (e instanceof XmppException) {
            return (XmppException) e;
        }
        // The interrupt flag is restored, because converting the exception would otherwise lose
        // the interruption.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (e instanceof XMPPException.XMPPErrorException) {
            StanzaError error = ((XMPPException.XMPPErrorException) e).getStanzaError();
            // The server's condition is appended after a slash. For example, a conflict during
            // room creation gives CREATE_ROOM/conflict.
            return new XmppException(action + "/" + error.getCondition(), e);
        }
        return new XmppException(action, e);
    }

    // ---- rooms the user belongs to (bookmarks) ----

    /** Joins the room (nick = own account, no history: what was missed comes over REST) unless joined. */
    public MultiUserChat joinRoom(EntityBareJid roomJid) throws Exception {
        // Fails with NOT_LOGGED_IN before any room lookup when there is no logged-in connection.
        XMPPTCPConnection conn = requireConnection();
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(roomJid);
        if (!muc.isJoined()) {
            muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(getAccount())).requestNoHistory().build());
        }
        return muc;
    }

    public void rememberRoom(EntityBareJid roomJid) throws Exception {
        // The bookmark is named after the room's local part, with autojoin true and the account as
        // nick. joinBookmarkedRooms joins every bookmark, whatever this flag says.
        BookmarkManager.getBookmarkManager(requireConnection()).addBookmarkedConference(
                roomJid.getLocalpart().toString(), roomJid, true, Resourcepart.from(getAccount()), null);
    }

    /** Forgets the room: no bookmark any more, and left if still joined. Failures are only logged. */
    public void forgetRoom(EntityBareJid roomJid) {
        try {
            XMPPTCPConnection conn = requireConnection();
            // The bookmark goes first, so a failing leave still keeps the room out of the next
            // login's joins. If removing it fails, the leave is skipped.
            BookmarkManager.getBookmarkManager(conn).removeBookmarkedConference(roomJid);
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(roomJid);
            if (muc.isJoined()) {
                muc.leave();
            }
        } catch (Exception e) {
            LogTools.d(TAG, "forget room " + roomJid, e);
        }
    }

    public EntityBareJid roomJid(String roomId) throws XmppException {
        try {
            // The account form of the id gets "@conference.<domain>" appended; any string
            // JidCreate rejects becomes BAD_ROOM_ID.
            String bare = XmppUtil.format2Account(roomId) + "@" + XmppConfig.DEFAULT.getMucService();
            return JidCreate.entityBareFrom(bare);
        } catch (Exception e) {
            throw wrap("BAD_ROOM_ID", e);
        }
    }

    public EntityBareJid userJid(String account) throws XmppException {
        try {
            return JidCreate.entityBareFrom(XmppUtil.format2SimpleJid(account));
        } catch (Exception e) {
            throw wrap("BAD_ACCOUNT", e);
        }
    }

    // ---- connection ----

    private void connectUntilLoggedIn() {
        // Runs while the session is wanted and no connection exists. After a successful login it
        // returns, and Smack's reconnection handles later drops.
        while (wanted && connection == null) {
            XMPPTCPConnection conn = null;
            try {
                conn = newConnection();
                // Published before connect, so this attempt's CONNECTING and error callbacks pass
                // the listeners' conn == connection checks.
                connection = conn;
                conn.connect();
                conn.login();
                return;
            } catch (Exception e) {
                LogTools.w(TAG, "XMPP login failed: " + e);
                if (conn != null) {
                    conn.disconnect();
                }
                // Cleared only if it is still this attempt's connection, since logout may already
                // have cleared it.
                if (connection == conn) {
                    connection = null;
                }
                // No failure is reported after logout, so listeners hear nothing once the session
                // is no longer wanted.
                if (wanted) {
                    setStatus(XmppStatus.CONNECTION_FAILURE);
                }
            }
            synchronized (retryLock) {
                try {
                    // Waits at most RETRY_MS (10 s) before the next attempt. wanted is checked
                    // under the lock and logout lowers it before taking the lock, so a logout just
                    // before this point cannot leave the loop waiting for a wake-up that already
                    // happened.
                    if (wanted) {
                        retryLock.wait(RETRY_MS);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop with no further attempts.
                    return;
                }
            }
        }
    }

    private XMPPTCPConnection newConnection() throws Exception {
        XmppConfig config = XmppConfig.DEFAULT;
        // Settings are read again for every attempt, so a retry uses a changed host, port, domain
        // or account.
        final XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(config.getDomain())
                .setHost(config.getHost())
                .setPort(config.getPort())
                .setUsernameAndPassword(config.getAccount(), config.getPassword())
                .setResource(config.getResourceName())
                .setSecurityMode(SecurityMode.disabled)
                .build());
        // Synchronous requests on this connection, such as joins, bookmark reads and the time
        // query, fail after 15 s without an answer.
        conn.setReplyTimeout(15000);
        conn.addConnectionListener(new ConnectionListener() {
            @Override
            public void connecting(XMPPConnection c) {
                if (conn == connection) {
                    setStatus(XmppStatus.CONNECTING);
                }
            }

            @Override
            public void authenticated(XMPPConnection c, final boolean resumed) {
                // Moved to the dispatcher, so onAuthenticated's blocking time query and room joins
                // run there, in order with incoming messages.
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        onAuthenticated(conn, resumed);
                    }
                });
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // The standard conflict stream error, which a server sends when another session
                // takes over the same address. It is reported apart from other failures.
                boolean conflict = e instanceof XMPPException.StreamErrorException
                        && ((XMPPException.StreamErrorException) e).getStreamError().getCondition()
                        == StreamError.Condition.conflict;
                if (conn == connection) {
                    setStatus(conflict ? XmppStatus.CONNECTION_CONFLICT : XmppStatus.CONNECTION_FAILURE);
                }
            }
        });
        // Called in stanza order; only queuing happens here. A RuntimeException from one message
        // is logged, and the dispatcher goes on with the next.
        conn.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                // The MESSAGE filter below passes only messages, so the cast holds.
                final Message message = (Message) stanza;
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onMessage(message);
                        } catch (RuntimeException e) {
                            LogTools.w(TAG, "incoming message dropped: " + message, e);
                        }
                    }
                });
            }
        }, StanzaTypeFilter.MESSAGE);
        // Every subscription request is approved, with a request back when required, before the
        // listeners hear of it. The listeners get only the account.
        Roster.getInstanceFor(conn).addSubscribeListener(new SubscribeListener() {
            @Override
            public SubscribeAnswer processSubscribe(Jid from, org.jivesoftware.smack.packet.Presence presence) {
                final UserPresence userPresence = new UserPresence(UserPresence.Type.SUBSCRIBE,
                        XmppUtil.format2Account(from.toString()));
                dispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (UserPresenceListener listener : XmppListenerManager.getInstance().getUserPresenceListeners()) {
                            listener.onUserPresence(userPresence);
                        }
                    }
                });
                return SubscribeAnswer.ApproveAndAlsoRequestIfRequired;
            }
        });
        // Smack rejoins the rooms that were joined before a drop. Bookmarks are joined only after
        // a fresh, non-resumed login.
        MultiUserChatManager.getInstanceFor(conn).setAutoJoinOnReconnect(true);
        ReconnectionManager.getInstanceFor(conn).enableAutomaticReconnection();
        return conn;
    }

    /** Measures the server clock, joins the bookmarked rooms, then tells CONNECTION_SUCCESS. */
    private void onAuthenticated(XMPPTCPConnection conn, boolean resumed) {
        // Ignores authentication of a connection that was replaced or logged out meanwhile.
        if (conn != connection) {
            return;
        }
        try {
            long before = System.currentTimeMillis();
            Date serverNow = EntityTimeManager.getInstanceFor(conn)
                    .getTime(JidCreate.domainBareFrom(XmppConfig.DEFAULT.getDomain())).getTime();
            // Server time minus the midpoint of the request. For example, a request sent at 1000
            // ms and answered at 1200 ms with server time 5100 ms gives an offset of 5100 - 1100 =
            // 4000 ms.
            XmppUtil.setServerTimeOffset(serverNow.getTime() - (before + System.currentTimeMillis()) / 2);
        } catch (Exception e) {
            LogTools.d(TAG, "no server time, using the device clock", e);
        }
        // A resumed stream keeps its room presence, so rooms are joined only on a new session.
        if (!resumed) {
            joinBookmarkedRooms(conn);
        }
        // Reported after the joins, whether or not they succeeded; failed joins are only logged.
        setStatus(XmppStatus.CONNECTION_SUCCESS);
    }

    private void joinBookmarkedRooms(XMPPTCPConnection conn) {
        List<BookmarkedConference> rooms;
        try {
            // a copy: forgetting a room below changes the manager's own list
            rooms = new ArrayList<BookmarkedConference>(BookmarkManager.getBookmarkManager(conn).getBookmarkedConferences());
        } catch (Exception e) {
            LogTools.w(TAG, "room bookmarks not readable", e);
            return;
        }
        // Rooms already joined, for example those rejoined by Smack after a reconnect, are
        // skipped.
        Set<EntityBareJid> joined = MultiUserChatManager.getInstanceFor(conn).getJoinedRooms();
        for (BookmarkedConference room : rooms) {
            if (joined.contains(room.getJid())) {
                continue;
            }
            try {
                joinRoom(room.getJid());
            } catch (XMPPException.XMPPErrorException e) {
                StanzaError.Condition condition = e.getStanzaError().getCondition();
                // Any other condition leaves the bookmark in place, so the room is tried again at
                // the next login.
                if (condition != StanzaError.Condition.registration_required
                        && condition != StanzaError.Condition.item_not_found
                        && condition != StanzaError.Condition.forbidden
                        && condition != StanzaError.Condition.gone) {
                    LogTools.w(TAG, "room " + room.getJid() + " not joined (" + condition + ")", e);
                    continue;
                }
                // Not a member any more, or the room is gone.
                LogTools.i(TAG, "room " + room.getJid() + " not joinable (" + condition + "), forgotten");
                forgetRoom(room.getJid());
            } catch (Exception e) {
                // Failures without a stanza error, such as a timeout, also keep the bookmark.
                LogTools.w(TAG, "room " + room.getJid() + " not joined", e);
            }
        }
    }

    private void setStatus(XmppStatus newStatus) {
        // Stored before the listeners run. A listener that throws is logged and the rest are still
        // told. This runs on the worker, Smack and dispatcher threads.
        status = newStatus;
        for (XmppStatusListener listener : XmppListenerManager.getInstance().getXmppStatusListeners()) {
            try {
                listener.onStatus(newStatus);
            } catch (RuntimeException e) {
                LogTools.w(TAG, "status listener failed", e);
            }
        }
    }

    // ---- incoming ----

    private void onMessage(Message message) {
        // Error replies, such as the bounce of a message sent earlier, are dropped.
        if (message.getType() == Message.Type.error) {
            return;
        }
        DelayInformation delay = DelayInformation.from(message);
        // Stored or replayed messages carry a delay stamp. Without one, the device clock corrected
        // by the server offset is used.
        Date sendTime = delay != null ? delay.getStamp() : new Date(XmppUtil.getServerTime());

        // Pubsub notifications and invitations are checked before the body. An invitation carries
        // the event JSON as its body and EVENT_MUC as its type, and it comes from the room, so the
        // EVENT_MUC branch below would reject it in isFromTrigger.
        EventElement pubsub = EventElement.from(message);
        if (pubsub != null) {
            onPubsubItems(pubsub, sendTime);
            return;
        }
        MUCUser mucUser = MUCUser.from(message);
        if (mucUser != null && mucUser.getInvite() != null) {
            onInvitation(message, mucUser.getInvite(), sendTime);
            return;
        }
        String body = message.getBody();
        // Anything else without a body, such as a room subject change, is ignored.
        if (body == null) {
            return;
        }
        StandardExtensionElement im = imOf(message);
        // A missing envelope, or a type value getByValue does not map, falls back to TEXT_PLAIN.
        MessageType type = im == null ? null : MessageType.getByValue(im.getAttributeValue("type"));
        if (type == null) {
            type = MessageType.TEXT_PLAIN;
        }
        String from = message.getFrom() == null ? null : message.getFrom().toString();
        if (type == MessageType.EVENT_MUC) {
            RoomEvent event = XmppMessageUtil.parseRoomEvent(message.getStanzaId(), body, sendTime);
            // Events that do not parse, or whose sender does not match the room and trigger they
            // name, are dropped.
            if (event != null && isFromTrigger(message, event)) {
                deliverRoomEvent(event);
            }
        } else if (type == MessageType.EVENT_PUBSUB) {
            onPubsubEvent(body);
        } else if (message.getType() == Message.Type.groupchat) {
            onRoomMessage(message, im, type, body, sendTime);
        } else if (im != null && im.getAttributeValue("node") != null) {
            PubsubMessage msg = new PubsubMessage();
            fill(msg, message, im, type, body, sendTime, XmppUtil.format2Account(from));
            msg.setChatType("PUBSUB");
            msg.setNodeId(im.getAttributeValue("node"));
            msg.setAppInfo(im.getAttributeValue("appInfo"));
            msg.setCallCenterMode(Boolean.parseBoolean(im.getAttributeValue("cc")));
            msg.setIsManual(Boolean.parseBoolean(im.getAttributeValue("manual")));
            for (PubsubMessageListener listener : XmppListenerManager.getInstance().getPubsubMessageListeners()) {
                listener.onMessage(msg);
            }
        } else {
            XmppMessage msg = new XmppMessage();
            fill(msg, message, im, type, body, sendTime, XmppUtil.format2Account(from));
            msg.setChatType("SINGLE");
            for (UserMessageListener listener : XmppListenerManager.getInstance().getUserMessageListeners()) {
                listener.onMessage(msg);
            }
        }
    }

    private void onRoomMessage(Message message, StandardExtensionElement im, MessageType type, String body,
            Date sendTime) {
        Resourcepart nick = message.getFrom().getResourceOrNull();
        // A room message without a nick, and one whose nick equals the account in any letter case,
        // are skipped.
        if (nick == null || nick.toString().equalsIgnoreCase(getAccount())) {
            // the room's own notes, and the echo of what we sent ourselves
            return;
        }
        RoomMessage msg = new RoomMessage();
        fill(msg, message, im, type, body, sendTime, nick.toString());
        msg.setChatType("MULTI");
        // The room's local part, the same id the room actions use.
        msg.setRoomId(message.getFrom().getLocalpartOrNull().toString());
        if (im != null) {
            String nameEn = im.getAttributeValue("nameEN");
            // The English name is preferred. The Chinese name is used when the English one is
            // missing or empty; for example, nameEN="" and nameCN="X" give X. Without an envelope,
            // the name stays unset.
            msg.setRoomName(nameEn != null && nameEn.length() > 0 ? nameEn : im.getAttributeValue("nameCN"));
        }
        msg.setBreakPoint("0");
        for (RoomMessageListener listener : XmppListenerManager.getInstance().getRoomMessageListeners()) {
            listener.onMessage(msg);
        }
    }

    private void fill(XmppMessage msg, Message message, StandardExtensionElement im, MessageType type, String body,
            Date sendTime, String sender) {
        msg.setId(message.getStanzaId());
        msg.setSender(sender);
        msg.setReceiver(getAccount());
        // The envelope's source, or else the sender's resource. For example, a room message from a
        // room JID with nick alice and no envelope gets source alice.
        msg.setSource(im != null ? im.getAttributeValue("source")
                : message.getFrom() == null ? null : String.valueOf(message.getFrom().getResourceOrEmpty()));
        msg.setType(type);
        msg.setContent(body);
        msg.setSendTime(sendTime);
    }

    /** An invitation: the room becomes one of ours and is joined, then its event goes to the listeners. */
    private void onInvitation(Message message, MUCUser.Invite invite, Date sendTime) {
        // A mediated invitation comes from the room's bare JID. A sender without a local part
        // gives null here, and the message is ignored.
        EntityBareJid roomJid = message.getFrom().asEntityBareJidIfPossible();
        if (roomJid == null) {
            return;
        }
        try {
            // The bookmark is saved before joining, so a failed join is retried by
            // joinBookmarkedRooms at the next login. The event is delivered either way.
            rememberRoom(roomJid);
            joinRoom(roomJid);
        } catch (Exception e) {
            LogTools.w(TAG, "invited room " + roomJid + " not joined", e);
        }
        RoomEvent event = message.getBody() == null ? null
                : XmppMessageUtil.parseRoomEvent(message.getStanzaId(), message.getBody(), sendTime);
        if (event == null) {
            // an invitation from a client that sends no event
            event = new RoomEvent();
            event.setId(message.getStanzaId());
            event.setSendTime(sendTime);
            event.setType(RoomEventType.MEMBER_INVITATION);
            event.setRoomId(roomJid.getLocalpart().toString());
            // The inviter as reported in the invitation; an empty string when none is given.
            event.setTriggerAccount(invite.getFrom() == null ? "" : XmppUtil.format2Account(invite.getFrom().toString()));
            event.setAlteredUserAccounts(new ArrayList<String>(Collections.singletonList(getAccount())));
        }
        deliverRoomEvent(event);
    }

    private void deliverRoomEvent(RoomEvent event) {
        // An event with an id is delivered at most once, so the copy of an event already seen in
        // the room is dropped. Events without an id are never deduplicated.
        if (event.getId() != null && !deliveredEvents.add(event.getId())) {
            return;
        }
        boolean concernsMe = event.getAlteredUserAccounts() != null
                && containsIgnoreCase(event.getAlteredUserAccounts(), getAccount());
        // A destroyed room is forgotten by everyone, a removal only by the removed accounts. This
        // happens before the listeners hear of it.
        if (event.getType() == RoomEventType.ROOM_DESTROY
                || (event.getType() == RoomEventType.MEMBER_REMOVE && concernsMe)) {
            try {
                forgetRoom(roomJid(event.getRoomId()));
            } catch (XmppException e) {
                LogTools.d(TAG, "bad room id in event", e);
            }
        }
        for (RoomEventListener listener : XmppListenerManager.getInstance().getRoomEventListeners()) {
            listener.onEvent(event);
        }
    }

    private void onPubsubEvent(String body) {
        JSONObject json;
        PubsubEventType type;
        try {
            json = JSON.parseObject(body);
            // A body that is not a JSON object, or whose eventType is missing or not a
            // PubsubEventType name, lands in the catch and is only logged.
            type = PubsubEventType.valueOf(json.getString("eventType"));
        } catch (RuntimeException e) {
            LogTools.i(TAG, "not a service-number event: " + body);
            return;
        }
        PubsubEvent event = new PubsubEvent(json.getString("nodeId"), type);
        for (PubsubEventListener listener : XmppListenerManager.getInstance().getPubsubEventListeners()) {
            listener.onEvent(event);
        }
    }

    private void onPubsubItems(EventElement pubsub, Date sendTime) {
        // Only published items are handled; other pubsub notifications are ignored.
        if (!(pubsub.getEvent() instanceof ItemsExtension)) {
            return;
        }
        ItemsExtension items = (ItemsExtension) pubsub.getEvent();
        for (Object item : items.getItems()) {
            if (!(item instanceof PayloadItem)) {
                continue;
            }
            ExtensionElement payload = ((PayloadItem<?>) item).getPayload();
            // Payloads are StandardExtensionElements when parsed by the provider registered in the
            // static block. Other payloads are skipped.
            if (!(payload instanceof StandardExtensionElement)) {
                continue;
            }
            String content = ((StandardExtensionElement) payload).getText();
            PubsubMessage msg = new PubsubMessage();
            msg.setId(((PayloadItem<?>) item).getId());
            msg.setNodeId(items.getNode());
            msg.setChatType("PUBSUB");
            msg.setReceiver(getAccount());
            msg.setContent(content);
            msg.setSendTime(sendTime);
            try {
                // fastjson's getLongValue gives 0 for a missing CreateTime, so only a positive
                // value replaces the delivery time. It is read as milliseconds since the epoch.
                long createTime = JSON.parseObject(content).getLongValue("CreateTime");
                if (createTime > 0) {
                    msg.setSendTime(new Date(createTime));
                }
            } catch (RuntimeException e) {
                // not JSON: the push keeps its delivery time
            }
            for (PubsubMessageListener listener : XmppListenerManager.getInstance().getPubsubMessageListeners()) {
                listener.onMessage(msg);
            }
        }
    }

    /**
     * A room event is sent in its room by the member who made the change (the nick is the account), and copied
     * from that member's own address to those not in the room.
     */
    private static boolean isFromTrigger(Message message, RoomEvent event) {
        Jid from = message.getFrom();
        if (from == null || event.getRoomId() == null || event.getTriggerAccount() == null) {
            return false;
        }
        String sender = XmppUtil.format2Account(from.toString());
        // A room event must come from the MUC service, from the room it names, with the trigger
        // account as nick. For example, an event naming room r1 and trigger alice passes only if
        // it is sent in r1 by nick alice.
        if (message.getType() == Message.Type.groupchat) {
            return from.asDomainBareJid().toString().equalsIgnoreCase(XmppConfig.DEFAULT.getMucService())
                    && sender.equalsIgnoreCase(XmppUtil.format2Account(event.getRoomId()))
                    && from.getResourceOrEmpty().toString().equalsIgnoreCase(event.getTriggerAccount());
        }
        // A copy passes when the sender's account equals the trigger, in any letter case; the
        // message type is not checked here.
        return sender.equalsIgnoreCase(event.getTriggerAccount());
    }

    private static StandardExtensionElement imOf(Message message) {
        ExtensionElement element = message.getExtensionElement(IM_ELEMENT, IM_NAMESPACE);
        // Returns null when the envelope is missing or was parsed into another element class.
        return element instanceof StandardExtensionElement ? (StandardExtensionElement) element : null;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) {
            if (s != null && s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static ThreadFactory named(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                // Daemon threads do not keep the JVM running on their own. Each executor has a
                // single thread, so one name per factory is enough.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
