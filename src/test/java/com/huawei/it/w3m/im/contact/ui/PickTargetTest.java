/*
 * Runs three share flows from the transmit screen, all using one hotline-card intent built here.
 * The first picks a friend and a person found through enterprise search, confirms with a note, and
 * waits until the note is stored as sent to each account. The second walks the fragment stack with
 * back presses, then picks the test room from the groups list and checks its history. The third
 * cancels the confirmation. Helpers find rows by account or room name, returning -1 when none
 * matches, and drive the enterprise-search screen and hand its result back to the picker.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Outbox;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

import huawei.w3.MainActivity;

/**
 * Where to share. "New chat" picks friends, and people of the enterprise directory (not myself); the
 * confirmation names them and a note follows the card; "Select a group" picks one of my rooms; back steps from groups to contacts to recent chats; cancelling the confirmation
 * closes the screen and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PickTargetTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void friendGroupBackAndCancel() throws Exception {
        final String name = "Pick room " + System.currentTimeMillis();
        final String roomId = Rooms.create("l00100002", name, "z00100001");
        MainActivity main = ShareTargets.launchListing(name);
        // The befriended account is the one the friend list is waited on below.
        Friends.befriendOnline("l00100002");
        // The same intent is reused for each of the three transmit screens built below.
        Intent share = new Intent(main, TransmitActivity.class).putExtra("msgType", "vcard/hotline")
                .putExtra("msgContent", "{\"hotlineId\":\"HL0002\",\"hotlineName\":\"HR Shared Services\"}");

        // Li Si from my friends, Sun Qi from the enterprise directory (myself is refused there): both are named
        // in the confirmation, the card and the note go to each
        final TransmitActivity toFriends = Robolectric.buildActivity(TransmitActivity.class, share).setup().get();
        toFriends.findViewById(R.id.w3s_new_chat).performClick();
        // shown waits because the friend list belongs to a fragment that appears only after the
        // new-chat click.
        final ListView friends = (ListView) shown(toFriends, R.id.start_chat_friend_list);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return row(friends, "l00100002") >= 0;
            }
        });
        int li = row(friends, "l00100002");
        // The friend is added to the selection that the count field reports below.
        friends.performItemClick(friends.getAdapter().getView(li, null, friends), li, li);
        // Sun is the search key and s00100005 the account added. RESULT_OK on the directory screen
        // means the person was accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(enterprise(toFriends, "Sun", "s00100005")).getResultCode());
        // Adding the own account z00100001 is refused: a toast is shown and the result stays
        // RESULT_CANCELED, so the picker's count is unchanged.
        SearchEnterpriseActivity self = enterprise(toFriends, "Zhang", "z00100001");
        assertEquals(self.getString(R.string.share_not_selectself), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(self).getResultCode());
        // Two are selected: the friend and the directory person; the refused self is not counted.
        assertEquals("2", ((TextView) toFriends.findViewById(R.id.count)).getText().toString());
        toFriends.findViewById(R.id.start_chat_ok_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        String names = ((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString();
        assertTrue(names, names.contains("Li Si") && names.contains("Sun Qi"));
        final String note = "For your payroll question " + System.currentTimeMillis();
        ((EditText) confirm.findViewById(R.id.addtion_wrods)).setText(note);
        confirm.findViewById(R.id.dialog_positive_button).performClick();
        // The send is checked only after the chat service runs, and it counts once each
        // recipient's message with the note reaches SUCCEED.
        Outbox.runChatService();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return sent(note, "l00100002") && sent(note, "s00100005");
            }
        });

        // a group: back steps from groups to contacts to recent chats, then the room is picked from the groups
        TransmitActivity toGroup = Robolectric.buildActivity(TransmitActivity.class, share).setup().get();
        toGroup.findViewById(R.id.w3s_new_chat).performClick();
        // executePendingTransactions makes the fragment changes take effect at once, so the
        // isHidden checks read the settled state.
        shown(toGroup, R.id.start_chat_group_rl).performClick();
        toGroup.getSupportFragmentManager().executePendingTransactions();
        assertFalse(toGroup.getSupportFragmentManager().findFragmentByTag("group").isHidden());
        // Each back press hides the top fragment and shows the one below it: first group to
        // contact, then contact to conv.
        toGroup.onBackPressed();
        toGroup.getSupportFragmentManager().executePendingTransactions();
        assertFalse(toGroup.getSupportFragmentManager().findFragmentByTag("contact").isHidden());
        assertTrue(toGroup.getSupportFragmentManager().findFragmentByTag("group").isHidden());
        toGroup.onBackPressed();
        toGroup.getSupportFragmentManager().executePendingTransactions();
        assertFalse(toGroup.getSupportFragmentManager().findFragmentByTag("conv").isHidden());
        // After back reaches the recent chats, the group list is reopened by the same two clicks.
        toGroup.findViewById(R.id.w3s_new_chat).performClick();
        toGroup.findViewById(R.id.start_chat_group_rl).performClick();
        toGroup.getSupportFragmentManager().executePendingTransactions();
        final ListView rooms = (ListView) toGroup.findViewById(R.id.w3s_group_listView);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return room(rooms, name) >= 0;
            }
        });
        rooms.performItemClick(null, room(rooms, name), 0);
        // The group confirmation is accepted without a note, so the history is searched for the
        // card's hotline name instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        Outbox.runChatService();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Outbox.roomHistory(roomId).toString().contains("HR Shared Services");
            }
        });

        // cancelling the confirmation closes the screen without sending
        TransmitActivity cancelled = Robolectric.buildActivity(TransmitActivity.class, share).setup().get();
        ListView recent = (ListView) cancelled.findViewById(R.id.w3s_listview);
        // ShareTargets.recentChat gives the position of the named room's row in the recent list.
        recent.performItemClick(null, ShareTargets.recentChat(recent, name), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative_button).performClick();
        assertTrue(cancelled.isFinishing());
        // Null means no service start remains recorded in the application's shadow after the
        // cancel.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The view once the fragment showing it is on screen. */
    private static View shown(final Activity activity, final int id) throws Exception {
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // This holds once the view exists anywhere in the hierarchy; its visibility is not
                // checked.
                return activity.findViewById(id) != null;
            }
        });
        return activity.findViewById(id);
    }

    /**
     * Searches the picker for the key, taps the enterprise-search row and adds that person on the directory screen it
     * opens for result 800, whose answer goes back to the picker; returns that screen.
     */
    private static SearchEnterpriseActivity enterprise(TransmitActivity picker, String key, final String account)
            throws Exception {
        ((EditText) picker.findViewById(R.id.searchview_query)).setText(key);
        final View row = picker.findViewById(R.id.w3s_footer);
        // The footer row for enterprise search becomes visible only after the typed query is
        // handled, so the test waits before tapping it.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return row.getVisibility() == View.VISIBLE;
            }
        });
        row.performClick();
        ShadowActivity.IntentForResult search = shadowOf(picker).getNextStartedActivityForResult();
        // Masking keeps the low 16 bits, so any fragment index the support library packs into the
        // upper bits does not affect the check.
        assertEquals(800, search.requestCode & 0xffff);
        // The typed key is passed on, so the directory searches for the same text.
        assertEquals(key, search.intent.getStringExtra("Key_for_search_enterprise"));
        final SearchEnterpriseActivity directory = Robolectric.buildActivity(SearchEnterpriseActivity.class, search.intent)
                .setup().get();
        final ListView people = (ListView) directory.findViewById(R.id.start_chat_ypage_list);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return row(people, account) >= 0;
            }
        });
        // Resetting toasts first makes any toast seen in the next wait come from this add tap.
        ShadowToast.reset();
        people.getAdapter().getView(row(people, account), null, people).findViewById(R.id.add).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends on either outcome: the screen finishing for an accepted person, or
                // a toast for a refused one.
                return directory.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // Robolectric does not pass results between separately built activities. The directory's
        // result code and data are therefore handed to the picker here, matched by the recorded
        // intent.
        shadowOf(picker).receiveResult(search.intent, shadowOf(directory).getResultCode(), shadowOf(directory).getResultIntent());
        return directory;
    }

    private static boolean sent(String text, String account) {
        // The lookup is by content and chat id, so the note must be unique for each run; the
        // timestamp in it makes it so.
        MsgEntity sent = MsgDbHelper.getInstance().getMsgByContentAndChatId(text, account);
        // Only SUCCEED counts, so a stored message that has not been sent keeps the wait going.
        return sent != null && "SUCCEED".equals(sent.msgSendState);
    }

    private static int row(ListView list, String account) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not ContactEntity are skipped rather than cast; the first matching
            // account gives the position.
            if (item instanceof ContactEntity && account.equals(((ContactEntity) item).contactsId)) {
                return i;
            }
        }
        return -1;
    }

    private static int room(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is cast to RoomEntity, so this list must hold rooms only; the first name
            // match wins, or -1 is returned when none matches.
            if (name.equals(((RoomEntity) list.getAdapter().getItem(i)).roomName)) {
                return i;
            }
        }
        return -1;
    }
}
