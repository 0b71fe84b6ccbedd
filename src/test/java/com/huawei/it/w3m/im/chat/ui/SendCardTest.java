/*
 * A peer logged in as w00100003 befriends z00100001, and the test then opens a chat and waits
 * until the contact database lists w00100003 as a friend. In the chat, item 2 of the more grid
 * must start the share screen with type 3 and the chat's id. A peer logged in as the partner then
 * collects three cards in order: the friend's user card from the contact list, a hotline card
 * chosen through the hotline screen, and a followed public account's card chosen through its list.
 * The nth card sent must be received at index n - 1, with the matching message type.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSON;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.ui.HotlineActivity;
import com.huawei.it.w3m.im.contact.ui.ShareActivity;
import com.huawei.it.w3m.im.subscription.ui.PubsubActivity;

/** More, Card: a friend's card (and a hotline's) is sent into the chat. */
@RunWith(RobolectricTestRunner.class)
public class SendCardTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void cardsAreSent() throws Exception {
        // The friendship is all that is needed from this peer, so it logs out again right away.
        try (Peer wang = Peer.login("w00100003")) {
            wang.befriend("z00100001");
        }
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "cards " + System.currentTimeMillis());
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, "w00100003");
            }
        });
        ChatScreen.touch(chat.findViewById(R.id.ib_more));
        Services.idle(300);
        GridView items = (GridView) chat.findViewById(R.id.gv_more);
        // Item 2 of the more grid opens card sharing; in SendPictureTest items 0 and 1 are the
        // gallery and the camera.
        items.performItemClick(items.getChildAt(2), 2, 2);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("type", 0));
        assertEquals("l00100002", open.getStringExtra("chatId"));
        final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        final ListView friends = (ListView) share.findViewById(R.id.w3s_contactListView);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return friends.getAdapter().getCount() > 0;
            }
        });
        try (final Peer peer = Peer.login("l00100002")) {
            // Goes through every row of the friend list and taps the one whose contactsId is
            // w00100003; the confirmation follows after the loop.
            for (int i = 0; i < friends.getAdapter().getCount(); i++) {
                if ("w00100003".equals(((ContactEntity) friends.getAdapter().getItem(i)).contactsId)) {
                    friends.performItemClick(friends.getChildAt(i), i, i);
                }
            }
            ChatScreen.confirm();
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !peer.received.isEmpty();
                }
            });
            // Nothing else is sent to this peer before the user card, so the card is at index 0.
            Message card = peer.received.get(0);
            assertEquals("vcard/user", Peer.type(card));
            // The card body is JSON whose account field names the shared friend.
            assertEquals("w00100003", JSON.parseObject(card.getBody()).getString("account"));

            // the hotline row: a hotline's card
            ChatScreen.quiet();
            share.findViewById(R.id.hotlineLayout).performClick();
            // The hotline row starts its own picker; the test builds that screen and taps its
            // first row.
            Intent pickHotline = shadowOf(share).getNextStartedActivity();
            final HotlineActivity hotlines = Robolectric.buildActivity(HotlineActivity.class, pickHotline).setup().get();
            final ListView list = (ListView) hotlines.findViewById(R.id.listview);
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getCount() > 0;
                }
            });
            list.performItemClick(list.getChildAt(0), 0, 0);
            ChatScreen.confirm();
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    // More than one received message means the hotline card arrived second, at
                    // index 1.
                    return peer.received.size() > 1;
                }
            });
            assertEquals("vcard/hotline", Peer.type(peer.received.get(1)));

            // the public account row: a followed service number's card
            share.findViewById(R.id.pubsubLayout).performClick();
            Intent pickPubsub = shadowOf(share).getNextStartedActivity();
            final PubsubActivity pubsubs = Robolectric.buildActivity(PubsubActivity.class, pickPubsub).setup().get();
            final ListView followed = (ListView) pubsubs.findViewById(R.id.pubsubListView);
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    // A ListView with headers counts them in its adapter, so the count must be
                    // larger than the header count for at least one followed account to exist.
                    // That account sits right after the headers.
                    return followed.getAdapter().getCount() > followed.getHeaderViewsCount();
                }
            });
            int row = followed.getHeaderViewsCount();
            // Taps the first row after the headers, the first followed account.
            followed.performItemClick(followed.getChildAt(row), row, row);
            ChatScreen.confirm();
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return peer.received.size() > 2;
                }
            });
            assertEquals("vcard/pubsubnode", Peer.type(peer.received.get(2)));
        }
    }
}
