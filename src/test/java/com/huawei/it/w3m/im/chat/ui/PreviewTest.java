/*
 * Robolectric test of the picture pager opened from a chat. A peer sends three image messages, two
 * whose documents are put in the store first and one whose id the store lacks. Tapping the second
 * picture opens a pager of three positioned on it. From the long-press menu, saving writes the
 * document's bytes once and reports an existing file on a repeat, and sharing forwards by document
 * id. Saving the third fails.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Documents;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;

/** A tapped picture opens the pager of the chat's pictures; long-press saves or shares it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /** The page on screen. */
    private static View page(ViewPager pager) {
        // The page on screen is the child whose left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** Long-press the page on screen, then the menu item at index (0 save, 1 share). */
    private static void menu(ViewPager pager, int index) throws Exception {
        // The long-press opens the menu, and the chosen item acts after a 100 ms idle.
        page(pager).performLongClick();
        ChatScreen.choose(ChatScreen.items().get(index));
        Services.idle(100);
    }

    @Test
    public void picturesArePreviewedSavedAndShared() throws Exception {
        final long now = System.currentTimeMillis();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 12 by 9 PNG; its bytes are kept to compare with the saved file.
        Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final String first = Documents.put("first" + now + ".png", png.toByteArray());
        final String second = Documents.put("second" + now + ".png", png.toByteArray());
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "pictures " + now);
        try (Peer li = Peer.login("l00100002")) {
            // The MISSING id is never put in the store, which gives the failing case at the end.
            for (String docId : new String[] {first, second, "MISSING" + now}) {
                li.send("z00100001", "file/image", "{\"srcPlatform\":\"edm\",\"docId\":\"" + docId + "\"}");
            }
        }
        final ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() >= 5;
            }
        });
        list.setSelection(list.getCount() - 1);
        Services.idle(100);
        // The footer is the last child and the third picture sits before it, so the third child
        // from the end is the second picture.
        list.getChildAt(list.getChildCount() - 3).findViewById(R.id.img_content).performClick(); // the second picture
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals("l00100002", open.getStringExtra("chatId"));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        final ViewPager pager = (ViewPager) preview.findViewById(R.id.preview_viewpager);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        // All three pictures of the chat are pages, and index 1 is the tapped second one.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // save: the document, kept under the pictures folder
        menu(pager, 0);
        // The saved name is the pictures folder followed by the document id's hashCode and ".png".
        final File saved = new File(preview.getImageDir() + second.hashCode() + ".png");
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return saved.exists() && chat.getString(R.string.save_succeed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved.toPath()));
        // Saving the same picture again does not write a second file and toasts that it exists.
        menu(pager, 0);
        assertEquals(preview.getString(R.string.file_exsit), ShadowToast.getTextOfLatestToast());

        // share: forwarded by its document id
        menu(pager, 1);
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals(TransmitActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(second, share.getStringExtra("option"));

        // a picture the store does not have cannot be saved
        pager.setCurrentItem(2);
        Services.idle(500);
        menu(pager, 0);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getString(R.string.save_Failure).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
