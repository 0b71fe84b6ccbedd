package com.huawei.it.w3m.im;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.ui.ChatDetailInfoActivity;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.w3.mobile.core.system.HostSettings;

import huawei.w3.MainActivity;

/** What the group-room tests share: rooms made by others, friends, the platform's view of a room, the way into a room. */
public final class Rooms {

    private Rooms() {
    }

    /** The owner creates a room with the members, named when name is not null; returns its id. */
    public static String create(String owner, final String name, final String... members) throws Exception {
        return Services.asUser(owner, new Callable<String>() {
            public String call() throws Exception {
                String roomId = XmppRoomChatAction.getInstance().createRoom(Arrays.asList(members));
                if (name != null) {
                    XmppRoomChatAction.getInstance().renameRoom(roomId, name);
                }
                return roomId;
            }
        });
    }

    /** A mchat_service REST answer of the platform, asked as the user. */
    public static String platform(String backend) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HostSettings.get("gateway.url")
                + "/m/Service/MEAPRESTServlet?service=mchat_service&" + backend).openConnection();
        c.setRequestProperty("X-W3M-User", "z00100001");
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The room's owners and members on the server: account -> "admin" (owner) or "member". */
    public static Map<String, String> members(String roomId) throws Exception {
        String answer = platform("rest/mucchat/members/roomMemberAndAdmin?serviceName=conference&roomId=" + roomId);
        Map<String, String> out = new LinkedHashMap<String, String>();
        JSONArray list = JSON.parseArray(answer.substring(answer.indexOf(' ') + 1));
        for (int i = 0; i < list.size(); i++) {
            JSONObject m = list.getJSONObject(i);
            out.put(m.getString("userName"), m.getString("userType"));
        }
        return out;
    }

    /** Waits for the chat tab's row that shows the text, then opens that chat (ChatScreens.openChat). */
    public static ChatMsgActivity openChat(final MainActivity main, final String text) throws Exception {
        final ListView list = (ListView) main.getTab(0).getView().findViewById(R.id.chat_list_lv);
        final String[] chatId = {null};
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (MainActivity.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                        chatId[0] = ((ConversationEntity) list.getAdapter().getItem(i)).conversationId;
                        return true;
                    }
                }
                return false;
            }
        });
        return ChatScreens.openChat(main, chatId[0]);
    }

    /** Taps the details button of a chat and opens the details screen, its members shown. */
    public static ChatDetailInfoActivity openDetails(ChatMsgActivity chat) throws Exception {
        chat.findViewById(R.id.w3_right_button).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertNotNull("no details opened", next);
        final ChatDetailInfoActivity details = Robolectric.buildActivity(ChatDetailInfoActivity.class, next).setup().get();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                View grid = details.findViewById(R.id.gv_member);
                return grid != null && ((android.widget.GridView) grid).getAdapter() != null
                        && ((android.widget.GridView) grid).getAdapter().getCount() > 1;
            }
        });
        return details;
    }

    /** From the chat tab's menu, "start chat": the people picker. */
    public static StartChatActivity startChat(MainActivity main) throws Exception {
        Screen.menu(main.getTab(0).getView().findViewById(R.id.w3_right_button), R.id.start_chat);
        return Robolectric.buildActivity(StartChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Ticks the people of the accounts in the picker's list, once they are listed. */
    public static void tick(StartChatActivity start, String... accounts) throws Exception {
        final ListView list = (ListView) start.findViewById(R.id.start_chat_friend_list);
        for (final String account : accounts) {
            final int[] row = {-1};
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        if (account.equals(((ContactEntity) list.getAdapter().getItem(i)).contactsId)) {
                            row[0] = i;
                            return true;
                        }
                    }
                    return false;
                }
            });
            list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        }
    }

    /** The device's networks go down (false) or up (true) as the app sees them. */
    public static void network(boolean up) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (android.net.NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(up ? android.net.NetworkInfo.State.CONNECTED
                    : android.net.NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Waits until what is seen contains the part; fails telling what was seen. */
    public static void await(final String part, final Callable<String> seen) throws Exception {
        try {
            Services.waitFor(30000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return seen.call().contains(part);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("expected <" + part + "> in <" + seen.call() + ">");
        }
    }

    /** Activity started next by the activity, waited for while the main looper runs. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }
}
