package com.huawei.it.w3m.im;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.huawei.it.w3m.im.chat.service.ChatService;

/**
 * What the app sends: the chat service starts it asked for are run here (Robolectric runs no started service), and
 * a room's archive on prosody is read through the platform's room history.
 */
public final class Outbox {

    private Outbox() {
    }

    /** Runs every ChatService start the app asked for since the last call. */
    public static void runChatService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ChatService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The room's archived messages, newest first: objects with contentType, body, sender. */
    public static JSONArray roomHistory(String roomId) throws Exception {
        String answer = Rooms.platform("rest/mucchat/chatlogs?roomName=" + roomId + "&pageSize=50");
        return JSON.parseObject(answer.substring(answer.indexOf(' ') + 1)).getJSONArray("items");
    }
}
