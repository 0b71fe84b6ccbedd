package com.huawei.it.w3m.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;

import huawei.w3.MainActivity;

/** The program starts whole: from the launcher, the user logs in and the chat tab lists the user's room. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void chatTabConnectsAndListsMyRoom() throws Exception {
        final String name = "Start room " + System.currentTimeMillis();
        Services.asUser("l00100002", new Callable<String>() {
            public String call() throws Exception {
                String roomId = XmppRoomChatAction.getInstance().createRoom(Arrays.asList("z00100001"));
                XmppRoomChatAction.getInstance().renameRoom(roomId, name);
                return roomId;
            }
        });

        final MainActivity main = Launch.launch();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return main.describe().contains(name);
            }
        });
        TextView title = (TextView) main.getTab(0).getView().findViewById(R.id.w3_title);
        assertEquals(main.getString(R.string.chat_list), title.getText().toString());
        assertTrue(main.describe(), main.describe().contains("[Chat]"));
    }
}
