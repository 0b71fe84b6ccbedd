package com.huawei.it.w3m.im.xmpp.util;

import com.huawei.it.w3m.im.xmpp.common.XmppConfig;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

/**
 * Identifier rules of the XMPP layer. An account is the plain user id (a123); its JID is account@domain. A room
 * id is the MUC room's local part, which always starts with ROOM_PREFIX, so it is recognisable without a domain.
 */
public final class XmppUtil {

    /** Every room id starts with this; accounts never contain '_'. */
    public static final String ROOM_PREFIX = "muc_";

    private static volatile long serverTimeOffset;

    private XmppUtil() {
    }

    /** a123@domain/res, a123@domain and a123 all give a123; a room JID gives the room id. */
    public static String format2Account(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');
        return at < 0 ? bare : bare.substring(0, at);
    }

    public static boolean isRoomJid(String jid) {
        if (jid == null) {
            return false;
        }
        String lower = jid.toLowerCase();
        return lower.startsWith(ROOM_PREFIX) || lower.contains("@" + XmppConfig.DEFAULT.getMucService().toLowerCase());
    }

    /** The bare JID of an account (an account that is already a JID loses only its resource). */
    public static String format2SimpleJid(String account) {
        if (account == null) {
            return null;
        }
        int slash = account.indexOf('/');
        String bare = slash < 0 ? account : account.substring(0, slash);
        return bare.indexOf('@') < 0 ? format2SimpleJid(bare, XmppConfig.DEFAULT.getDomain()) : bare;
    }

    public static String format2SimpleJid(String account, String domain) {
        return account + "@" + domain;
    }

    /** The account's JID with this client's resource; null for an empty account. */
    public static String format2FullJid(String account) {
        if (account == null || account.length() == 0) {
            return null;
        }
        return format2SimpleJid(account) + "/" + XmppConfig.DEFAULT.getResourceName();
    }

    /**
     * The employee number of an account: accounts are the first letter(s) of the name and the employee number
     * (z00100001 -> 00100001). An account of another form is returned as it is.
     */
    public static String format2EmployeeId(String jid) {
        String account = format2Account(jid);
        if (account == null) {
            return null;
        }
        int i = 0;
        while (i < account.length() && Character.isLetter(account.charAt(i))) {
            i++;
        }
        if (i == 0 || i == account.length()) {
            return account;
        }
        for (int j = i; j < account.length(); j++) {
            if (!Character.isDigit(account.charAt(j))) {
                return account;
            }
        }
        return account.substring(i);
    }

    /** True while a room has no name of its own: empty, the temporary-group names, or its id. */
    public static boolean isDefaultRoomName(String roomId, String name) {
        if (name == null || name.trim().length() == 0) {
            return true;
        }
        name = name.trim();
        return "Temporary Group".equalsIgnoreCase(name) || "临时群".equals(name)
                || (roomId != null && (name.equalsIgnoreCase(roomId) || name.equalsIgnoreCase(format2Account(roomId))));
    }

    /** Bodies travel as they were sent (voice is already text), so a stored body is the content. */
    public static String decodeMessage(String body, MessageType type) {
        return body;
    }

    /** Now on the server's clock, in epoch ms (the device clock corrected by the offset measured at login). */
    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public static void setServerTimeOffset(long offset) {
        serverTimeOffset = offset;
    }
}
