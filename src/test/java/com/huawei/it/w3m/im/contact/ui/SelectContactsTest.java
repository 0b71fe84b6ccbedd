/*
 * Drives the contact picker end to end under Robolectric. The one test opens the picker twice,
 * first in plain mode and then with task-manager bundle arguments, and checks the result list each
 * time hands back. The helpers share state: search() keeps the intent the picker started for the
 * directory search in the static asked, so the test can later feed the directory screen's result
 * back to the picker with receiveResult. tapFriend() polls the friend list until the wanted
 * account is present and then clicks that row. Lists fill asynchronously, so every check first
 * waits through Services.waitFor.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

import huawei.w3.MainActivity;

/**
 * The contact picker offers the friends and the enterprise directory (IM users only) and returns
 * "id:name" entries; for the task manager it preselects employee numbers, keeps to maxCount and returns them.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectContactsTest {

    @BeforeClass
    public static void services() throws Exception {
        // Runs once for the class before the test, so the launches below find their services up.
        Services.start();
    }

    @Test
    public void pickFriendsAndDirectoryPeople() throws Exception {
        // Li Si is added as a friend before the app starts, so his row can be in the picker's
        // friend list.
        Friends.addedBy("l00100002");
        final MainActivity main = Launch.launch();
        main.select(1);
        ChatScreens.shows(main, "Li Si");
        // Waits up to 30 seconds for the current user's name to be loaded before any picker is
        // opened.
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return W3mApp.getInstance().getCurrentUser().name != null;
            }
        });
        // The picker counts as ready once it shows "Li Si 00100002". Confirming with nothing
        // selected must give the empty-selection toast, not a result.
        SelectContactsActivity picker = open(new Intent(main, SelectContactsActivity.class), "Li Si 00100002");
        picker.findViewById(R.id.start_chat_ok_btn).performClick();
        assertEquals(picker.getString(R.string.chat_list_select_empty_prompt), ShadowToast.getTextOfLatestToast());

        // He Shi turns up in the directory, but adding him shows a dialog with his entry followed
        // by the share_not_w3s text, and the directory screen stays open.
        SearchEnterpriseActivity outsider = search(picker, "Shi", "He Shi 00100010");
        add(outsider);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("He Shi 00100010" + picker.getString(R.string.share_not_w3s) + "\n",
                Screen.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(!outsider.isFinishing());

        // Adding Sun Qi instead finishes the directory screen. Its result intent is then handed to
        // the picker as the answer to the request kept in asked.
        final SearchEnterpriseActivity sun = search(picker, "Sun", "Sun Qi 00100005");
        add(sun);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return sun.isFinishing();
            }
        });
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, shadowOf(sun).getResultIntent());
        final ListView friends = (ListView) picker.findViewById(R.id.start_chat_friend_list);
        tapFriend(friends, "l00100002");
        // With Li Si ticked from the friend list, OK returns both people as "id:name", in the
        // order friend first, then directory pick.
        picker.findViewById(R.id.start_chat_ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList("l00100002:Li Si", "s00100005:Sun Qi"),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("RESULT_SELECT_CONTACT"));

        // Task-manager mode takes its arguments as strings: the preselection is a JSON array text
        // and maxCount is "1". With "00100005" preselected, the picker must already show Sun Qi.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("from", "taskmanager");
        args.put("employeeNumbers", "[\"00100005\"]");
        args.put("maxCount", "1");
        SelectContactsActivity task = open(new Intent(main, SelectContactsActivity.class).putExtra("w3_bundle_args", args),
                "Sun Qi");
        ListView rows = (ListView) task.findViewById(R.id.start_chat_friend_list);
        // Ticking a second person would exceed maxCount 1, so the share_max_vo_count toast for 1
        // appears. On OK only the preselected entry comes back, in the form asserted below rather
        // than "id:name".
        tapFriend(rows, "l00100002");
        assertEquals(task.getString(R.string.share_max_vo_count, 1), ShadowToast.getTextOfLatestToast());
        task.findViewById(R.id.start_chat_ok_btn).performClick();
        assertEquals(Arrays.asList("孙七 00100005"),
                shadowOf(task).getResultIntent().getStringArrayListExtra("RESULT_SELECT_CONTACT"));
    }

    /** What the picker last started to search the directory. */
    private static Intent asked;

    private static SelectContactsActivity open(Intent intent, final String shows) throws Exception {
        // setup() takes the picker through its whole start-up lifecycle; Screen.waitShows then
        // waits until the screen shows the given text.
        return Screen.waitShows(Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get(), shows);
    }

    /** Types the key in the picker, taps "search in the enterprise directory", waits for the hit. */
    private static SearchEnterpriseActivity search(SelectContactsActivity picker, String key, final String hit)
            throws Exception {
        ((MPSearchView) picker.findViewById(R.id.start_chat_searchView)).setQuery(key);
        // Idling the main looper lets the typed query take effect before the directory footer is
        // tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        picker.findViewById(R.id.w3s_footer).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so it is kept here
        // for the later receiveResult call.
        asked = shadowOf(picker).getNextStartedActivity();
        return Screen.waitShows(Robolectric.buildActivity(SearchEnterpriseActivity.class, asked).setup().get(), hit);
    }

    /** Taps the friend's row once the list shows it. */
    private static void tapFriend(final ListView friends, final String account) throws Exception {
        // A one-element array, because the anonymous Callable cannot assign to a local variable.
        // When call() returns true, row[0] holds the index of the matching row.
        final int[] row = new int[1];
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                for (row[0] = 0; row[0] < friends.getAdapter().getCount(); row[0]++) {
                    Object item = friends.getAdapter().getItem(row[0]);
                    if (item instanceof ContactEntity && account.equals(((ContactEntity) item).contactsId)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The row view comes from getView with no view to reuse, and it is passed as the clicked
        // view. Both the position and the id are the found index.
        friends.performItemClick(friends.getAdapter().getView(row[0], null, friends), row[0], row[0]);
    }

    private static void add(SearchEnterpriseActivity search) {
        ListView hits = (ListView) search.findViewById(R.id.start_chat_ypage_list);
        // getAdapter() counts header rows too, so the index equal to the header count is the first
        // search hit.
        int row = hits.getHeaderViewsCount();
        hits.getAdapter().getView(row, null, hits).findViewById(R.id.add).performClick();
    }
}
