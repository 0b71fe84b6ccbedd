package com.huawei.it.w3m.im.xmpp.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.xmpp.core.XmppSession;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEventType;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.packet.Registration;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Group rooms on the MUC service. A room id is the room's local part; the room is persistent and members-only,
 * occupants use their account as nick. Every change others must see also goes out as a room event (an
 * EVENT_MUC message whose body is the event JSON): to the room, and as a copy with the same id to those
 * concerned who are not in it.
 */
public class XmppRoomChatAction {

    private static final XmppRoomChatAction INSTANCE = new XmppRoomChatAction();

    private final Random random = new Random();

    private XmppRoomChatAction() {
    }

    public static XmppRoomChatAction getInstance() {
        return INSTANCE;
    }

    /** Creates a room owned by me with the accounts as members; returns its id. It has no name yet. */
    public String createRoom(List<String> accounts) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        String roomId = XmppUtil.ROOM_PREFIX + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(random.nextInt(36 * 36 * 36), 36);
        try {
            EntityBareJid roomJid = session.roomJid(roomId);
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(session.requireConnection())
                    .getMultiUserChat(roomJid);
            muc.create(Resourcepart.from(session.getAccount()));
            FillableForm form = muc.getConfigurationForm().getFillableForm();
            answer(form, "muc#roomconfig_persistentroom", true);
            answer(form, "muc#roomconfig_membersonly", true);
            answer(form, "muc#roomconfig_allowinvites", true);
            answer(form, "muc#roomconfig_changesubject", true);
            answer(form, "muc#roomconfig_publicroom", false);
            if (form.hasField("muc#roomconfig_whois")) {
                form.setAnswer("muc#roomconfig_whois", "anyone");
            }
            muc.sendConfigurationForm(form);
            session.rememberRoom(roomJid);
        } catch (Exception e) {
            throw XmppSession.wrap("CREATE_ROOM", e);
        }
        inviteUsers(roomId, accounts);
        return roomId;
    }

    /** Makes the accounts members (a mediated invitation each, which carries the event). */
    public void inviteUsers(final String roomId, List<String> accounts) throws XmppException {
        final XmppSession session = XmppSession.getInstance();
        final List<String> invitees = new ArrayList<String>();
        for (String account : accounts) {
            String plain = XmppUtil.format2Account(account);
            if (plain != null && plain.length() > 0 && !plain.equalsIgnoreCase(session.getAccount())
                    && !invitees.contains(plain)) {
                invitees.add(plain);
            }
        }
        if (invitees.isEmpty()) {
            return;
        }
        inRoom("INVITE_USERS", roomId, new InRoom() {
            public void run(MultiUserChat muc) throws Exception {
                Event event = announce(muc, roomId, RoomEventType.MEMBER_INVITATION, invitees, null);
                for (String invitee : invitees) {
                    muc.invite(event.message(), session.userJid(invitee), null);
                }
            }
        });
    }

    /** The owner removes a member. */
    public void deleteRoomMenber(final String roomId, final String account) throws XmppException {
        final XmppSession session = XmppSession.getInstance();
        inRoom("REMOVE_MEMBER", roomId, new InRoom() {
            public void run(MultiUserChat muc) throws Exception {
                String plain = XmppUtil.format2Account(account);
                Event event = announce(muc, roomId, RoomEventType.MEMBER_REMOVE, Collections.singletonList(plain), null);
                muc.revokeMembership(session.userJid(plain));
                session.requireConnection().sendStanza(event.copyTo(session.userJid(plain)));
            }
        });
    }

    /**
     * Any member may rename: the name becomes the room's subject (and its configured name when I am owner).
     */
    public void renameRoom(final String roomId, final String newName) throws XmppException {
        inRoom("RENAME_ROOM", roomId, new InRoom() {
            public void run(MultiUserChat muc) throws Exception {
                muc.changeSubject(newName);
                if (myAffiliation(muc) == MUCAffiliation.owner) {
                    FillableForm form = muc.getConfigurationForm().getFillableForm();
                    form.setAnswer("muc#roomconfig_roomname", newName);
                    muc.sendConfigurationForm(form);
                }
                announce(muc, roomId, RoomEventType.ROOM_RENAME, Collections.<String>emptyList(), newName);
            }
        });
    }

    /** Leaves the room for good: my membership is dropped, so the room is no longer listed for me. */
    public void exitRoom(final String roomId) throws XmppException {
        final XmppSession session = XmppSession.getInstance();
        inRoom("EXIT_ROOM", roomId, new InRoom() {
            public void run(MultiUserChat muc) throws Exception {
                announce(muc, roomId, RoomEventType.MEMBER_EXIT, Collections.singletonList(session.getAccount()), null);
                MUCAffiliation affiliation = myAffiliation(muc);
                if (affiliation == MUCAffiliation.owner || affiliation == MUCAffiliation.admin) {
                    // an owner may drop its own affiliation unless it is the last owner
                    muc.revokeMembership(session.userJid(session.getAccount()));
                } else {
                    Registration remove = new Registration(Collections.singletonMap("remove", ""));
                    remove.setType(IQ.Type.set);
                    remove.setTo(muc.getRoom());
                    session.requireConnection().sendIqRequestAndWaitForResponse(remove);
                }
                session.forgetRoom(muc.getRoom());
            }
        });
    }

    /** The owner deletes the room for everybody. */
    public void destroyRoom(final String roomId) throws XmppException {
        final XmppSession session = XmppSession.getInstance();
        inRoom("DESTROY_ROOM", roomId, new InRoom() {
            public void run(MultiUserChat muc) throws Exception {
                List<String> present = new ArrayList<String>();
                for (EntityFullJid occupant : muc.getOccupants()) {
                    present.add(occupant.getResourcepart().toString().toLowerCase());
                }
                List<Affiliate> affiliates = new ArrayList<Affiliate>(muc.getMembers());
                affiliates.addAll(muc.getOwners());
                Event event = announce(muc, roomId, RoomEventType.ROOM_DESTROY, Collections.<String>emptyList(), null);
                XMPPTCPConnection conn = session.requireConnection();
                for (Affiliate affiliate : affiliates) {
                    String account = XmppUtil.format2Account(affiliate.getJid().toString());
                    if (!present.contains(account.toLowerCase())) {
                        conn.sendStanza(event.copyTo(affiliate.getJid()));
                    }
                }
                muc.destroy("", null);
                session.forgetRoom(muc.getRoom());
            }
        });
    }

    /** Makes the account an owner (so that I, the old owner, can leave). */
    public void grantOwnership(final String roomId, final String account) throws XmppException {
        final XmppSession session = XmppSession.getInstance();
        inRoom("GRANT_OWNERSHIP", roomId, new InRoom() {
            public void run(MultiUserChat muc) throws Exception {
                String plain = XmppUtil.format2Account(account);
                muc.grantOwnership(session.userJid(plain));
                announce(muc, roomId, RoomEventType.ONWER_ALTERATION, Collections.singletonList(plain), null);
            }
        });
    }

    /**
     * Sends a group message under the caller's packet id. The room names of roomInfoJson ({"nameCN","nameEN"})
     * travel with it for the receivers' notifications; ext1/ext2 as in the one-to-one message.
     */
    public void sendMessage(String roomId, String roomInfoJson, final String packetId, final String content,
            final MessageType type, final String ext1, final String ext2) throws XmppException {
        final JSONObject roomInfo;
        try {
            roomInfo = roomInfoJson == null ? null : JSON.parseObject(roomInfoJson);
        } catch (RuntimeException e) {
            throw XmppSession.wrap("SEND_ROOM_MESSAGE", e);
        }
        inRoom("SEND_ROOM_MESSAGE", roomId, new InRoom() {
            public void run(MultiUserChat muc) throws Exception {
                String nameCn = roomInfo == null ? null : roomInfo.getString("nameCN");
                String nameEn = roomInfo == null ? null : roomInfo.getString("nameEN");
                muc.sendMessage(StanzaBuilder.buildMessage(packetId).setBody(content)
                        .addExtension(XmppSession.im(type, "nameCN", nameCn, "nameEN", nameEn, "ext1", ext1,
                                "ext2", ext2)));
            }
        });
    }

    /** What an action does in a room, once joined. */
    private interface InRoom {
        void run(MultiUserChat muc) throws Exception;
    }

    /** Joins the room (unless joined) and does the work; any failure comes out as the action's XmppException. */
    private static void inRoom(String action, String roomId, InRoom work) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            work.run(session.joinRoom(session.roomJid(roomId)));
        } catch (Exception e) {
            throw XmppSession.wrap(action, e);
        }
    }

    /** A room event: the EVENT_MUC message whose body is the event JSON, under one id wherever it goes. */
    private static final class Event {

        private final String id = UUID.randomUUID().toString();

        private final String body;

        Event(String body) {
            this.body = body;
        }

        MessageBuilder message() {
            return StanzaBuilder.buildMessage(id).setBody(body).addExtension(XmppSession.im(MessageType.EVENT_MUC));
        }

        /** The copy for one concerned who is not in the room. */
        Message copyTo(Jid to) {
            return message().ofType(Message.Type.normal).to(to).build();
        }
    }

    /** Sends the event to the room; returns it for the copies. */
    private static Event announce(MultiUserChat muc, String roomId, RoomEventType type, List<String> altered,
            String roomName) throws Exception {
        Event event = new Event(eventBody(roomId, type, altered, roomName));
        muc.sendMessage(event.message());
        return event;
    }

    private static String eventBody(String roomId, RoomEventType type, List<String> altered, String roomName) {
        JSONObject json = new JSONObject(true);
        json.put("roomId", XmppUtil.format2Account(roomId));
        json.put("type", type.name());
        json.put("triggerAccount", XmppSession.getInstance().getAccount());
        json.put("alteredUserAccounts", altered);
        if (roomName != null) {
            json.put("roomName", roomName);
        }
        return json.toJSONString();
    }

    private static MUCAffiliation myAffiliation(MultiUserChat muc) throws Exception {
        Occupant me = muc.getOccupant(JidCreate.entityFullFrom(muc.getRoom(), muc.getNickname()));
        return me == null ? null : me.getAffiliation();
    }

    private static void answer(FillableForm form, String field, boolean value) {
        if (form.hasField(field)) {
            form.setAnswer(field, value);
        }
    }
}
