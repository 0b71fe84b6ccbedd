/*
 * Builds three contact screens directly and checks them. First, Li Si's record is fetched as JSON,
 * stored as a contact and taken through the shortcut dialog by item position: 0 opens a chat, 1
 * dials or toasts when there is no number, and 2 removes the friend. The same entity is then
 * stored as a department contact and found by local search with the first two letters of its name
 * spelling. Last, a yellow-page fragment is added to the start-chat screen with the query "Li",
 * and picking a hit sets the selected count to 1.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.util.IMBundleService;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.fragment.ContactShortcutDialogFragment;
import com.huawei.it.w3m.im.contact.fragment.YellowPageFragment;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;

import huawei.w3.MainActivity;

/**
 * Screens nothing opens: the contact shortcut menu (chat, call, remove friend), the local
 * search over stored department contacts, and the yellow-page search of the start-chat screen, whose hit is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class UnopenedContactScreensTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void shortcutMenuAndLocalSearch() throws Exception {
        MainActivity main = Launch.launch();
        // getContactFromNet returns JSON text, which fastjson maps onto a ContactEntity.
        final ContactEntity liSi = JSON.parseObject(new IMBundleService().getContactFromNet("l00100002"), ContactEntity.class);
        liSi.contactsType = ContactType.CONTACT;
        ContactDBHelper.getInstance().save(liSi);

        // Item 0 must start ChatMsgActivity with the account as chatId.
        shortcut(main, liSi, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("l00100002", chat.getStringExtra("chatId"));
        shortcut(main, liSi, 1);
        // Item 1 dials the stored phone number through a tel: URI.
        assertEquals("tel:13800100002", shadowOf(main).getNextStartedActivity().getDataString());
        // A contact with only a unique id and no phone number makes item 1 show the w3s_no_num
        // toast.
        ContactEntity nobody = new ContactEntity();
        nobody.contactsId = "n" + System.currentTimeMillis();
        shortcut(main, nobody, 1);
        assertEquals(main.getString(R.string.w3s_no_num), ShadowToast.getTextOfLatestToast());
        // Item 2 removes the friend. The removal is checked by polling isFriend until it turns
        // false.
        shortcut(main, liSi, 2);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return !ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, "l00100002");
            }
        });

        // The same person is saved again, with Id cleared to 0 and the DEPARTMENT type, so the
        // local search over department contacts has him to find.
        liSi.contactsType = ContactType.DEPARTMENT;
        liSi.Id = 0;
        ContactDBHelper.getInstance().save(liSi);
        final LocalSearchActivity search = Robolectric.buildActivity(LocalSearchActivity.class).setup().get();
        ((MPSearchView) search.findViewById(R.id.local_search)).setQuery(liSi.nameSpelling.substring(0, 2));
        // The query is the first two letters of the name spelling. The search is ready once the
        // full name is shown.
        Screen.waitShows(search, liSi.getFullName());
        ListView hits = (ListView) search.findViewById(R.id.local_listview);
        // Clicking the first hit must start a screen that carries the account as w3account.
        hits.performItemClick(null, 0, 0);
        assertEquals("l00100002", shadowOf(search).getNextStartedActivity().getStringExtra("w3account"));

        StartChatActivity picker = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        // The query text is set before the fragment is attached.
        picker.setQueryText("Li");
        picker.getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, YellowPageFragment.newInstance()).commit();
        // Executing the pending add right away creates the fragment's list now, so findViewById
        // can return it.
        picker.getSupportFragmentManager().executePendingTransactions();
        final ListView pages = (ListView) picker.findViewById(R.id.start_chat_ypage_list);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Screen.rows(pages).contains("Li Si");
            }
        });
        // The row at position 1 is clicked with its adapter-built view; the selected-count view
        // then reads "1".
        pages.performItemClick(pages.getAdapter().getView(1, null, pages), 1, 0);
        assertEquals("1", ((TextView) picker.findViewById(R.id.count)).getText().toString());
    }

    private static void shortcut(MainActivity main, ContactEntity contact, int item) {
        // A new dialog fragment is shown on every call. Idling the main looper lets the
        // AlertDialog appear before its list is read.
        ContactShortcutDialogFragment.getInstance(contact).show(main.getSupportFragmentManager(), "shortcut");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The dialog reacts to the item position passed here, which also serves as the id.
        items.performItemClick(null, item, item);
    }
}
