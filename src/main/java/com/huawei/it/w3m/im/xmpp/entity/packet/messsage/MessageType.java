package com.huawei.it.w3m.im.xmpp.entity.packet.messsage;

/**
 * Content type of a message. The value is what travels on the wire (im@type), in the REST contentType and in
 * the local msg_type column.
 */
public enum MessageType {
    TEXT_PLAIN("text/plain"),
    AUDIO_OGG("audio/ogg"),
    FILE_IMAGE("file/image"),
    VCARD_USER("vcard/user"),
    VCARD_PUBSUBNODE("vcard/pubsubnode"),
    VCARD_HOTLINE("vcard/hotline"),
    NEWS_RICHTEXT("news/richtext"),
    NEWS_DOCUMENT("news/document"),
    NEWS_AUDIO("news/audio"),
    NEWS_VIDEO("news/video"),
    NEWS_IMAGE("news/image"),
    TODO("todo"),
    BUSINESS_COMMON("business/common"),
    EVENT_MUC("event/muc"),
    EVENT_PUBSUB("event/pubsub"),
    EVENT_COMMON("event/common"),
    UNKNOWN("unknown");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant with this value; null for null or empty, UNKNOWN for any other value.
     */
    public static MessageType getByValue(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        for (MessageType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
