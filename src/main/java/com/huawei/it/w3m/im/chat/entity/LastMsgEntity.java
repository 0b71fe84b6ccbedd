package com.huawei.it.w3m.im.chat.entity;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.Commons;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last-message summary of one chat; equality depends on chatId alone.
 */
public class LastMsgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chatId;

    private String w3account;

    private String nickName;

    private long msgId;

    private String content;

    private long time;

    private int unreadNum;

    private String chatType;

    private List<String> photoUrl;

    private boolean isTop;

    /**
     * Equal whenever chatIds match, two nulls included, so list lookups find a chat by id; other
     * types fall back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LastMsgEntity) {
            LastMsgEntity r = (LastMsgEntity) o;
            return TextUtils.equals(this.chatId, r.chatId);
        }
        return super.equals(o);
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getW3account() {
        return w3account;
    }

    public void setW3account(String w3account) {
        this.w3account = w3account;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getUnreadNum() {
        return unreadNum;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    /**
     * Display form, left out of JSON: 0 or less gives "", 1 to 99 the number, e.g. 120 gives
     * "99+".
     */
    @JSONField(serialize = false)
    public String getUnreadNumStr() {
        return unreadNum > 99 ? "99+" : (unreadNum > 0 ? Integer.toString(unreadNum) : "");
    }

    /**
     * 未读数增加
     */
    public void setUnreadNum(int r) {
        // Adds r instead of assigning; a new object starts at 0, so a single call through a
        // deserializer stores r unchanged.
        unreadNum += r;
    }

    /**
     * Replaces the count with num, unlike setUnreadNum which adds.
     */
    public void updateUnreadNum(int num) {
        if (num == 0) {
            unreadNum = 0;
        } else {
            unreadNum = num;
        }
    }

    /**
     * true adds one; false clears the count.
     */
    public void addUnreadNum(boolean isAdd) {
        if (isAdd) {
            unreadNum = unreadNum + 1;
        } else {
            unreadNum = 0;
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContent(Context context, String type, MessageType msgType, String senderName, String sender) {
        String user = Commons.getUserName();
        if (!TextUtils.isEmpty(user) && user.equalsIgnoreCase(sender)) {
            senderName = "";
        }

        if (!TextUtils.isEmpty(senderName)) {
            senderName = senderName + ": ";
        }

        context.getResources();
    }

    private String getContentTypeOfRichText(Context context, String type) {
        String content;
        try {
            JSONObject object = new JSONObject(type);
            String msgType = object.optString("MsgType");
            if (object.has("pubsubInfo")) {
                content = context.getResources().getString(R.string.chat_list_message_news);
            } else if ("instantshare".equals(msgType)) {
                content = context.getResources().getString(R.string.chat_list_message_name_photo);
            } else {
                content = context.getResources().getString(R.string.chat_list_message_richnews);
            }
        } catch (JSONException e) {
            content = context.getResources().getString(R.string.chat_list_message_news);
        }
        return content;
    }

    public long getTime() {
        return time;
    }

    /**
     * Indexed by Time.weekDay, 0 being Sunday.
     */
    private static final String[] ENWEEK = {
            "Sunday", "Monday",
            "Tuesday", "Wednesday",
            "Thursday", "Friday",
            "Saturday" };
    /**
     * Indexed by Time.month, 0 to 11.
     */
    private static final String[] ENMONTH = {
            "Jan","Feb","Mar","Apr",
            "May","June","July",
            "Aug","Sept","Oct","Nov","Dec" };
    private static final String[] CHNUM = { "日", "一", "二", "三", "四", "五", "六" };

    /**
     * time in milliseconds: same day gives "14:05", one to six days back the weekday name, older
     * days this year e.g. "Jan 03", other years "Jan 03, 2019". Left out of JSON.
     */
    @JSONField(serialize = false)
    public String getTimeStr() {
        Time last = new Time();
        last.set(time);
        Time now = new Time();
        now.setToNow();

        String str;
        if (last.year==now.year) {
            if (last.yearDay==now.yearDay) {
                str = last.format("%H:%M");
            } else if (last.yearDay > (now.yearDay - 7)){
                str = last.format(ENWEEK[last.weekDay]);
            } else {
                str = last.format(ENMONTH[last.month] + " %d");
            }
        } else {
            str = last.format(ENMONTH[last.month] + " %d, %Y");
        }
        return str;
    }

    /**
     * Chinese form: same day "14:05", the previous day 昨天, up to six days back 星期 plus the
     * weekday, older "01月03日"; other years show only the year.
     */
    @JSONField(serialize = false)
    public String getTimeCHStr() {
        Time last = new Time();
        last.set(time);
        Time now = new Time();
        now.setToNow();

        String str;
        if (last.year==now.year) {
            if (last.yearDay==now.yearDay) {
                str = last.format("%H:%M");
            } else if (last.yearDay==(now.yearDay-1)) {
                str = "昨天";
            } else if (last.yearDay > (now.yearDay - 7)) {
                str = last.format("星期" + CHNUM[last.weekDay]);
            } else {
                str = last.format("%m月%d日");
            }
        } else {
            str = last.format("%Y年");
        }
        return str;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public List<String> getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(List<String> photoUrl) {
        this.photoUrl = photoUrl;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    protected static LastMsgEntity fromJson(String json) {
        return JsonUtils.parseJson2Object(json, LastMsgEntity.class);
    }

    /**
     * Returns null when the cursor has no nick_name column; otherwise only nickName is set, read
     * from the cursor's current row.
     */
    public static LastMsgEntity fromCursor(Cursor cursor){
        LastMsgEntity lastMsgEntity = null;
        if (cursor.getColumnIndex("nick_name") >= 0) {
            lastMsgEntity = new LastMsgEntity();
            String name = cursor.getString(cursor.getColumnIndex("nick_name"));
            lastMsgEntity.setNickName(name);
        }
        return lastMsgEntity;
    }
}
