package com.huawei.it.w3m.im.xmpp.action;

import com.huawei.it.w3m.im.xmpp.core.XmppSession;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;

/**
 * One-to-one messages.
 */
public class XmppUserChatAction {

    private static final XmppUserChatAction INSTANCE = new XmppUserChatAction();

    private XmppUserChatAction() {
    }

    public static XmppUserChatAction getInstance() {
        return INSTANCE;
    }

    /**
     * Sends content to an account (or a bare JID) under the caller's packet id, which the receiver stores.
     * ext1/ext2 travel as attributes of the envelope when not empty.
     */
    public void sendMessage(String to, String packetId, String content, MessageType type, String ext1, String ext2)
            throws XmppException {
        XmppSession session = XmppSession.getInstance();
        try {
            session.requireConnection().sendStanza(StanzaBuilder.buildMessage(packetId)
                    .ofType(Message.Type.chat)
                    .to(session.userJid(to))
                    .setBody(content)
                    .addExtension(XmppSession.im(type, "ext1", ext1, "ext2", ext2))
                    .build());
        } catch (Exception e) {
            throw XmppSession.wrap("SEND_MESSAGE", e);
        }
    }
}
