/*
 * Carries one XmppCommand as the child element of an IQ, in both directions. The static block
 * registers a provider, so Smack turns any incoming element with this name and namespace into a
 * CommandIQ. getIQChildElementBuilder writes the command out again. Parsing first runs Smack's
 * generic element parser; read then copies the named attributes and the text of the named children
 * into a fresh XmppCommand. Unknown children are ignored, and absent ones stay null.
 */
package com.huawei.it.w3m.im.xmpp.core;

import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

import java.io.IOException;

/**
 * A service-number command and its answer on the wire:
 * &lt;command xmlns="urn:x-im:0:cmd" code node contentType manual&gt;&lt;text/&gt;&lt;content/&gt;&lt;codeParam/&gt;&lt;appInfo/&gt;&lt;error/&gt;&lt;/command&gt;,
 * each attribute and child only when it has a value.
 */
public class CommandIQ extends IQ {

    public static final String ELEMENT = "command";

    public static final String NAMESPACE = "urn:x-im:0:cmd";

    static {
        // The registration happens in the static initializer, so it takes effect only once this
        // class has been loaded.
        ProviderManager.addIQProvider(ELEMENT, NAMESPACE, new IQProvider<CommandIQ>() {
            @Override
            public CommandIQ parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
                    throws XmlPullParserException, IOException {
                return new CommandIQ(read(StandardExtensionElementProvider.INSTANCE.parse(parser, initialDepth,
                        xmlEnvironment)));
            }
        });
    }

    private final XmppCommand command;

    public CommandIQ(XmppCommand command) {
        super(ELEMENT, NAMESPACE);
        this.command = command;
    }

    public XmppCommand getCommand() {
        return command;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("code", command.getCode());
        xml.optAttribute("node", command.getNodeId());
        xml.optAttribute("contentType", command.getContentType());
        // Unlike the optional attributes above, manual is written in every case, as true or false.
        xml.attribute("manual", command.getIsManual());
        // Closes the opening tag. All attributes must be written before this call, and the child
        // elements after it.
        xml.rightAngleBracket();
        xml.optElement("text", command.getText());
        xml.optElement("content", command.getContent());
        xml.optElement("codeParam", command.getCodeParam());
        xml.optElement("appInfo", command.getAppInfo());
        xml.optElement("error", command.getError());
        return xml;
    }

    private static XmppCommand read(StandardExtensionElement element) {
        XmppCommand command = new XmppCommand();
        command.setCode(element.getAttributeValue("code"));
        command.setNodeId(element.getAttributeValue("node"));
        command.setContentType(element.getAttributeValue("contentType"));
        // Boolean.parseBoolean gives false for a missing attribute and for anything but "true" in
        // any letter case. For example, "TRUE" gives true and "yes" gives false.
        command.setIsManual(Boolean.parseBoolean(element.getAttributeValue("manual")));
        command.setText(text(element, "text"));
        command.setContent(text(element, "content"));
        command.setCodeParam(text(element, "codeParam"));
        command.setAppInfo(text(element, "appInfo"));
        command.setError(text(element, "error"));
        return command;
    }

    /**
     * Returns the text of the first child with that name, or null when there is none; further
     * children with the same name are ignored.
     */
    private static String text(StandardExtensionElement element, String name) {
        StandardExtensionElement child = element.getFirstElement(name);
        return child == null ? null : child.getText();
    }
}
