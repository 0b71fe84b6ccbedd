/*
 * Covers the hold-to-talk voice message with a fake microphone and a logged-in peer. Three failing
 * recordings come first, and none of them may be stored: a hold too short, a slide up that
 * cancels, and a denied microphone. A good recording must then be stored once as an .ogg file in
 * the voice directory and delivered as SUCCEED. The peer must receive a Base64 body equal to the
 * file's bytes. Tapping the message row plays it, and once the file is deleted a tap shows a
 * missing-file toast.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Microphone;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.voice.Common;
import com.huawei.it.w3m.im.commom.voice.VoicePlay;

/** Hold to talk, release to send a Speex voice message; tap it to play. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /** Holds the talk button for ms, the finger at height y (negative: above the button) when lifted. */
    private static void hold(View talk, long ms, float y) throws Exception {
        // Down, move and up share one down time t, and move and up are stamped t + ms, so the view
        // sees a press lasting ms.
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Real idle time passes between down and up, so the recorder measures the hold itself.
        Services.idle(ms);
        // The move comes before up so that the release point y is known; a y of -150 lies above
        // the button, which cancels.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, 10, y, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, y, 0));
        // Leaves time after release for the recording to be encoded, stored and sent before
        // callers assert.
        Services.idle(1500);
    }

    /**
     * Reads this chat's audio/ogg rows, so counts show whether a recording was stored.
     */
    private static List<MsgEntity> voices() {
        return MsgDbHelper.getInstance().queryMsgEntityByMsgType("l00100002", "audio/ogg");
    }

    /** The text of the recording hint that is up. */
    private static String hint(ChatMsgActivity chat) {
        // The recording hint is a popup window, so its text is read from the latest popup the
        // application shadow saw.
        View popup = shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.rcd_hint_tooshort_tv)).getText().toString();
    }

    @Test
    public void heldTalkIsSentAndPlays() throws Exception {
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "voice " + System.currentTimeMillis());
        ChatScreen.touch(chat.findViewById(R.id.ib_switch2record));
        View talk = chat.findViewById(R.id.rv_record);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // Switching to record mode shows the talk button in place of the text field.
        assertEquals(View.GONE, chat.findViewById(R.id.et_content).getVisibility());

        Microphone.hearTone();
        // A 200 ms hold released in place is too short and must show that hint.
        hold(talk, 200, 10);
        assertEquals(chat.getString(R.string.record_hint_too_short), hint(chat));
        hold(talk, 1500, -150); // slid up: cancelled
        // With the microphone denied, a long enough hold shows the permission hint instead.
        Microphone.deny();
        hold(talk, 1200, 10);
        assertEquals(chat.getString(R.string.no_recorde_permission), hint(chat));
        // None of the three failed attempts may leave a voice row.
        assertEquals(0, voices().size());

        Microphone.hearTone();
        try (final Peer peer = Peer.login("l00100002")) {
            hold(talk, 1500, 10);
            assertEquals(1, voices().size());
            final MsgEntity voice = voices().get(0);
            // For a voice message the stored content is the local file path, not the audio.
            File file = new File(voice.msgContent);
            assertTrue(file.getPath().startsWith(Common.getVoiceDir()) && file.getName().endsWith(".ogg"));
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return "SUCCEED".equals(MsgDbHelper.getInstance().queryMsgByPacketId(voice.packetId).msgSendState)
                            && !peer.received.isEmpty();
                }
            });
            Message got = peer.received.get(0);
            assertEquals("audio/ogg", Peer.type(got));
            // The body carries the file Base64-encoded; the first four bytes are the Ogg capture
            // pattern, and the whole must match the file byte for byte.
            byte[] bytes = Base64.getDecoder().decode(got.getBody());
            assertEquals("OggS", new String(bytes, 0, 4, "ISO-8859-1"));
            assertArrayEquals(Files.readAllBytes(file.toPath()), bytes);

            // tapping the voice message plays it
            Services.idle(200);
            // Lets the list refresh, then finds the voice message's row by its displayed text.
            TextView row = ChatScreen.find(chat.findViewById(R.id.chat_lv_msg), "\"");
            row.performClick();
            // The first tap hands this message to the player, which records it as the last one
            // played.
            assertEquals(voice.packetId, VoicePlay.getInstance(Common.getVoiceType()).getLastMsg().packetId);
            // The file is deleted after a second tap, so the third tap finds nothing to play and
            // must show the missing-file toast.
            row.performClick();
            file.delete();
            row.performClick();
            assertEquals(chat.getString(R.string.record_file_not_exist), ShadowToast.getTextOfLatestToast());
        }
    }
}
