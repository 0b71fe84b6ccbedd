/*
 * Checks the face panel of a chat. Small faces tapped into the input are inserted as their codes
 * with an image span, and the panel's last key deletes the last face. An animated face is sent at
 * once as a text/plain message whose body is a prefixed code, and the chat shows it as a picture
 * rather than text. page finds a panel by the code of its first face, and tap clicks a grid cell
 * by position.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.entity.Face;

/** Small faces go into the text, an animated face is sent at once as its code. */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /** The grid of the face panel whose first face has this code. */
    private static GridView page(ViewPager pager, String firstCode) {
        // Scans the pager's children, each a GridView, for the one whose adapter's first item has
        // firstCode. If no created page matches, the error names the code.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (firstCode.equals(((Face) grid.getAdapter().getItem(0)).getCharacter())) {
                return grid;
            }
        }
        throw new AssertionError("no face page starting with " + firstCode);
    }

    private static void tap(GridView grid, int position) {
        // Passes the cell's view and the position, with the position also used as the id, as a
        // real tap would.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void facesAreTypedOrSent() throws Exception {
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "faces " + System.currentTimeMillis());
        EditText input = (EditText) chat.findViewById(R.id.et_content);
        ChatScreen.touch(chat.findViewById(R.id.ib_face));
        Services.idle(300);
        ViewPager pager = (ViewPager) chat.findViewById(R.id.face_pager);
        assertEquals(View.VISIBLE, ((View) pager.getParent()).getVisibility());

        GridView small = page(pager, "[smile]");
        input.setText("hi ");
        // The cursor after "hi " sets where the first face goes, which is why the span starts at
        // 3.
        input.setSelection(3);
        tap(small, 0);
        tap(small, 1);
        tap(small, small.getAdapter().getCount() - 1); // the delete key takes the last face away
        // Two faces were typed and one deleted, leaving one code and one span at offset 3.
        assertEquals("hi [smile]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        assertEquals(3, ((Spanned) input.getText()).getSpanStart(input.getText().getSpans(0, input.length(), ImageSpan.class)[0]));

        // The peer logs in before anything is sent, so it receives both messages while it listens.
        try (final Peer peer = Peer.login("l00100002")) {
            ChatScreen.touch(chat.findViewById(R.id.btn_send));
            GridView animated = page(pager, "[hello]");
            tap(animated, 1);
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return peer.find("hi [smile]") != null && peer.find("[bye]") != null;
                }
            });
            Message face = peer.find("[bye]");
            // The animated face's body carries a fixed bracketed prefix before the face code.
            assertEquals("[阿拉兔][bye]", face.getBody());
            assertEquals("text/plain", Peer.type(face));
        }
        // the animated face shows as a picture in the chat, not as its code
        Services.idle(200);
        assertNotNull(ChatScreen.find(chat.findViewById(R.id.chat_lv_msg), "hi "));
        assertEquals(null, ChatScreen.find(chat.findViewById(R.id.chat_lv_msg), "[bye]"));
    }
}
