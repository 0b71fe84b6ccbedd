/*
 * Checks end to end that launching and logging in reaches the chat tab, which shows its chat list
 * title and lists a room created beforehand for account z00100001.
 */
package com.huawei.it.w3m.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The timestamp makes the room name unique, so the later match can only come from the room
        // created in this run.
        final String name = "Start room " + System.currentTimeMillis();
        Rooms.create("l00100002", name, "z00100001");

        final MainActivity main = Launch.launch();
        ChatScreens.shows(main, name);
        TextView title = (TextView) main.getTab(0).getView().findViewById(R.id.w3_title);
        assertEquals(main.getString(R.string.chat_list), title.getText().toString());
        assertTrue(main.describe(), main.describe().contains("[Chat]"));
    }
}
