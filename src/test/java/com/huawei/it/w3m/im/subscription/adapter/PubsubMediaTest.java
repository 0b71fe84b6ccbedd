/*
 * Opens the IT Service chat, switches to the text input and sends "vpn", which brings back a
 * vpn-guide document row. The first tap downloads DOC0001, and the test polls MPDownloadManager
 * until its status is 1. The second tap tries to open the file and ends in the failure toast. Then
 * a video message is pushed whose MediaUrl points at the gateway. Tapping it must start a VIEW
 * intent on the platform's download address with a token.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.w3.mobile.core.download.Downloader;
import com.huawei.w3.mobile.core.download.MPDownloadManager;

import huawei.w3.MainActivity;

/**
 * A document the number sends is downloaded from the document store on the first tap, and the next tap
 * opens it in the office app, which is not installed here; a video's address is resolved by the platform and opened
 * for viewing.
 */
@RunWith(RobolectricTestRunner.class)
public class PubsubMediaTest {

    @Test
    public void documentAndVideo() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0001");
        final PublicNoChatListActivity chat = Pubsubs.openChat(main, "IT Service");
        // Switches the bottom bar from menu to text input before Pubsubs.say types.
        chat.findViewById(R.id.service_bottom_bar_menu_to_input_ib).performClick();
        Pubsubs.say(chat, "vpn");
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.chatRow(chat, "vpn-guide") != null;
            }
        });
        Pubsubs.chatRow(chat, "vpn-guide").findViewById(R.id.pub_sub_chat_document_rl).performClick();
        // A fresh MPDownloadManager on the chat reads the download records, which are polled until
        // DOC0001 reaches status 1.
        final MPDownloadManager downloads = new MPDownloadManager(chat);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                Downloader d = downloads.getDownloadByDocId("DOC0001");
                return d != null && d.getDownloadStatus() == 1;
            }
        });
        Pubsubs.chatRow(chat, "vpn-guide").findViewById(R.id.pub_sub_chat_document_rl).performClick();
        // With no office app to handle the file, the second tap ends in the open-failure toast.
        final String failure = chat.getString(R.string.pubsub_open_file_failure);
        Screen.waitToast(failure);

        final String title = "Safety video " + System.currentTimeMillis();
        // The message JSON is built by concatenation. The timestamped title makes its chat row
        // unique.
        Pubsubs.push("HX0001", "{\"MsgType\":\"video\",\"Title\":\"" + title
                + "\",\"MediaUrl\":\"" + Pubsubs.gateway() + "/platform/media?docId=DOC0001\",\"PicUrl\":\"" + Pubsubs.gateway()
                + "/platform/image?key=video\"}");
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.chatRow(chat, title) != null;
            }
        });
        Pubsubs.chatRow(chat, title).findViewById(R.id.video_show_image_btn).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so the poll can look
                // repeatedly; getNextStartedActivity takes it afterwards.
                Intent next = shadowOf(chat).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        Intent view = shadowOf(chat).getNextStartedActivity();
        // The opened address is not the pushed MediaUrl. It is the platform's download servlet
        // with a token, ending in the document id.
        assertEquals(true, view.getDataString().startsWith(Pubsubs.gateway()
                + "/m/Service/MEAPRESTServlet?service=edm&download?token="));
        assertEquals(true, view.getDataString().endsWith("&docId=DOC0001"));
    }
}
