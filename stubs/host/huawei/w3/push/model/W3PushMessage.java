/*
 * Stand-in for the host's push message huawei.w3.push.model.W3PushMessage, handed to bundles in the push broadcast
 * (extra "w3_app_push_message"): title, text, the app it is for, message id and type, and a JSON text of extras.
 */
package huawei.w3.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable value carried across a Parcel: writeToParcel and CREATOR use the same order (five
 * strings, two ints, then extrasInfo), so changing one side alone scrambles the fields.
 */
public class W3PushMessage implements Parcelable {

    private final String msgId;

    private final String appId;

    private final String appName;

    private final String title;

    private final String description;

    private final int messageType;

    private final int notificationType;

    private final String extrasInfo;

    public W3PushMessage(String msgId, String appId, String appName, String title, String description, int messageType,
            int notificationType, String extrasInfo) {
        this.msgId = msgId;
        this.appId = appId;
        this.appName = appName;
        this.title = title;
        this.description = description;
        this.messageType = messageType;
        this.notificationType = notificationType;
        this.extrasInfo = extrasInfo;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public String getExtrasInfo() {
        return extrasInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(msgId);
        out.writeString(appId);
        out.writeString(appName);
        out.writeString(title);
        out.writeString(description);
        out.writeInt(messageType);
        out.writeInt(notificationType);
        out.writeString(extrasInfo);
    }

    public static final Parcelable.Creator<W3PushMessage> CREATOR = new Parcelable.Creator<W3PushMessage>() {
        @Override
        public W3PushMessage createFromParcel(Parcel in) {
            return new W3PushMessage(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public W3PushMessage[] newArray(int size) {
            return new W3PushMessage[size];
        }
    };
}
