/*
 * Talks to the service bot over the session's connection. sendCommand sends an IQ of type set to
 * the bot's "/bot" resource and blocks until the reply arrives. sendMessage sends a chat message
 * to the bot's bare JID and does not wait. Its extension carries the node, the CC flag, the manual
 * flag and the app info. Both wrap any failure into an XmppException tagged with the operation
 * name.
 */
package com.huawei.it.w3m.im.xmpp.action;

import com.huawei.it.w3m.im.xmpp.common.XmppConfig;
import com.huawei.it.w3m.im.xmpp.core.CommandIQ;
import com.huawei.it.w3m.im.xmpp.core.XmppSession;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

import java.util.UUID;

/**
 * Service numbers: commands answered by the service bot, and the user's messages during a CC session (sent
 * to the bot, never published to the node).
 */
public class XmppPubSubAction {

    private static final XmppPubSubAction INSTANCE = new XmppPubSubAction();

    private XmppPubSubAction() {
    }

    public static XmppPubSubAction getInstance() {
        return INSTANCE;
    }

    /** Sends the command and waits for the bot's answer; null when the answer carries no command. */
    public XmppCommand sendCommand(XmppCommand command) throws XmppException {
        try {
            CommandIQ request = new CommandIQ(command);
            request.setType(IQ.Type.set);
            request.setTo(JidCreate.entityFullFrom(XmppConfig.DEFAULT.getServiceBot() + "/bot"));
            // Blocks the calling thread until the reply arrives or the request fails.
            IQ reply = XmppSession.getInstance().requireConnection().sendIqRequestAndWaitForResponse(request);
            // A reply of any other IQ type gives null.
            return reply instanceof CommandIQ ? ((CommandIQ) reply).getCommand() : null;
        } catch (Exception e) {
            throw XmppSession.wrap("SEND_COMMAND", e);
        }
    }

    public void sendMessage(PubsubMessage message) throws XmppException {
        try {
            // The message's own id is reused when it is present; otherwise a random UUID is used.
            String id = message.getId() != null ? message.getId() : UUID.randomUUID().toString();
            // The message goes to the bot's bare JID, not to the pubsub node, and the node id
            // travels in the extension instead.
            XmppSession.getInstance().requireConnection().sendStanza(StanzaBuilder.buildMessage(id)
                    .ofType(Message.Type.chat)
                    .to(JidCreate.entityBareFrom(XmppConfig.DEFAULT.getServiceBot()))
                    .setBody(message.getContent())
                    .addExtension(XmppSession.im(message.getType(), "node", message.getNodeId(),
                            "cc", String.valueOf(message.isCallCenterMode()),
                            "manual", String.valueOf(message.getIsManual()), "appInfo", message.getAppInfo()))
                    .build());
        } catch (Exception e) {
            throw XmppSession.wrap("SEND_PUBSUB_MESSAGE", e);
        }
    }
}
