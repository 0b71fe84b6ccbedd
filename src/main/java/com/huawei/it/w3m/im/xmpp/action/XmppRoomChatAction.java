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
    public void inviteUsers(String roomId, List<String> accounts) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        List<String> invitees = new ArrayList<String>();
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
        try {
            MultiUserChat muc = session.joinRoom(session.roomJid(roomId));
            String eventId = newEventId();
            String body = eventBody(roomId, RoomEventType.MEMBER_INVITATION, invitees, null);
            muc.sendMessage(event(eventId, body));
            for (String invitee : invitees) {
                muc.invite(event(eventId, body), session.userJid(invitee), null);
            }
        } catch (Exception e) {
            throw XmppSession.wrap("INVITE_USERS", e);
        }
    }

    /** The owner removes a member. */
    public void deleteRoomMenber(String roomId, String account) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            MultiUserChat muc = session.joinRoom(session.roomJid(roomId));
            String plain = XmppUtil.format2Account(account);
            String eventId = newEventId();
            String body = eventBody(roomId, RoomEventType.MEMBER_REMOVE, Collections.singletonList(plain), null);
            muc.sendMessage(event(eventId, body));
            muc.revokeMembership(session.userJid(plain));
            session.requireConnection().sendStanza(event(eventId, body).ofType(Message.Type.normal)
                    .to(session.userJid(plain)).build());
        } catch (Exception e) {
            throw XmppSession.wrap("REMOVE_MEMBER", e);
        }
    }

    /**
     * Any member may rename: the name becomes the room's subject (and its configured name when I am owner).
     */
    public void renameRoom(String roomId, String newName) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            MultiUserChat muc = session.joinRoom(session.roomJid(roomId));
            muc.changeSubject(newName);
            if (myAffiliation(muc) == MUCAffiliation.owner) {
                FillableForm form = muc.getConfigurationForm().getFillableForm();
                form.setAnswer("muc#roomconfig_roomname", newName);
                muc.sendConfigurationForm(form);
            }
            muc.sendMessage(event(newEventId(), eventBody(roomId, RoomEventType.ROOM_RENAME,
                    Collections.<String>emptyList(), newName)));
        } catch (Exception e) {
            throw XmppSession.wrap("RENAME_ROOM", e);
        }
    }

    /** Leaves the room for good: my membership is dropped, so the room is no longer listed for me. */
    public void exitRoom(String roomId) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            EntityBareJid roomJid = session.roomJid(roomId);
            MultiUserChat muc = session.joinRoom(roomJid);
            muc.sendMessage(event(newEventId(), eventBody(roomId, RoomEventType.MEMBER_EXIT,
                    Collections.singletonList(session.getAccount()), null)));
            MUCAffiliation affiliation = myAffiliation(muc);
            if (affiliation == MUCAffiliation.owner || affiliation == MUCAffiliation.admin) {
                // an owner may drop its own affiliation unless it is the last owner
                muc.revokeMembership(session.userJid(session.getAccount()));
            } else {
                Registration remove = new Registration(Collections.singletonMap("remove", ""));
                remove.setType(IQ.Type.set);
                remove.setTo(roomJid);
                session.requireConnection().sendIqRequestAndWaitForResponse(remove);
            }
            session.forgetRoom(roomJid);
        } catch (Exception e) {
            throw XmppSession.wrap("EXIT_ROOM", e);
        }
    }

    /** The owner deletes the room for everybody. */
    public void destroyRoom(String roomId) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            EntityBareJid roomJid = session.roomJid(roomId);
            MultiUserChat muc = session.joinRoom(roomJid);
            List<String> present = new ArrayList<String>();
            for (EntityFullJid occupant : muc.getOccupants()) {
                present.add(occupant.getResourcepart().toString().toLowerCase());
            }
            List<Affiliate> affiliates = new ArrayList<Affiliate>(muc.getMembers());
            affiliates.addAll(muc.getOwners());
            String eventId = newEventId();
            String body = eventBody(roomId, RoomEventType.ROOM_DESTROY, Collections.<String>emptyList(), null);
            muc.sendMessage(event(eventId, body));
            XMPPTCPConnection conn = session.requireConnection();
            for (Affiliate affiliate : affiliates) {
                String account = XmppUtil.format2Account(affiliate.getJid().toString());
                if (!present.contains(account.toLowerCase())) {
                    conn.sendStanza(event(eventId, body).ofType(Message.Type.normal)
                            .to(affiliate.getJid()).build());
                }
            }
            muc.destroy("", null);
            session.forgetRoom(roomJid);
        } catch (Exception e) {
            throw XmppSession.wrap("DESTROY_ROOM", e);
        }
    }

    /** Makes the account an owner (so that I, the old owner, can leave). */
    public void grantOwnership(String roomId, String account) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            MultiUserChat muc = session.joinRoom(session.roomJid(roomId));
            String plain = XmppUtil.format2Account(account);
            muc.grantOwnership(session.userJid(plain));
            muc.sendMessage(event(newEventId(), eventBody(roomId, RoomEventType.ONWER_ALTERATION,
                    Collections.singletonList(plain), null)));
        } catch (Exception e) {
            throw XmppSession.wrap("GRANT_OWNERSHIP", e);
        }
    }

    /**
     * Sends a group message under the caller's packet id. The room names of roomInfoJson ({"nameCN","nameEN"})
     * travel with it for the receivers' notifications; ext1/ext2 as in the one-to-one message.
     */
    public void sendMessage(String roomId, String roomInfoJson, String packetId, String content, MessageType type,
            String ext1, String ext2) throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            JSONObject roomInfo = roomInfoJson == null ? null : JSON.parseObject(roomInfoJson);
            String nameCn = roomInfo == null ? null : roomInfo.getString("nameCN");
            String nameEn = roomInfo == null ? null : roomInfo.getString("nameEN");
            MultiUserChat muc = session.joinRoom(session.roomJid(roomId));
            muc.sendMessage(StanzaBuilder.buildMessage(packetId).setBody(content)
                    .addExtension(XmppSession.im(type, "nameCN", nameCn, "nameEN", nameEn, "ext1", ext1,
                            "ext2", ext2)));
        } catch (Exception e) {
            throw XmppSession.wrap("SEND_ROOM_MESSAGE", e);
        }
    }

    private static MessageBuilder event(String eventId, String body) {
        return StanzaBuilder.buildMessage(eventId).setBody(body)
                .addExtension(XmppSession.im(MessageType.EVENT_MUC));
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

    private static String newEventId() {
        return UUID.randomUUID().toString();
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
