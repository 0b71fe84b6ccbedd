/*
 * Opens the hotline list the way a user does, from the header row of the contacts tab, and builds
 * the list activity from the intent the main screen started. Once the adapter holds two rows, it
 * checks their order. It also checks that the same hotlines now sit in the local store, queried by
 * city key and by hotline id.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.db.HotlineDBHelper;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;

import huawei.w3.MainActivity;

/** Contacts tab, "Hotlines" header: the hotlines of the default city come from the platform and are kept. */
@RunWith(RobolectricTestRunner.class)
public class HotlineTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void hotlinesOfMyCity() throws Exception {
        MainActivity main = Launch.launch();
        // Index 1 selects the contacts tab; the hotline header is then looked up in that tab's
        // view.
        main.select(1);
        main.getTab(1).getView().findViewById(R.id.hotlineLayout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        HotlineActivity hotlines = Robolectric.buildActivity(HotlineActivity.class, next).setup().get();
        final ListView list = (ListView) hotlines.findViewById(R.id.listview);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // The count must be exactly two, so a third listed hotline would keep this wait
                // from ever succeeding.
                return list.getAdapter().getCount() == 2;
            }
        });
        // data file: Shenzhen (the default place 10000044/30019504) has HL0001 and HL0002; Beijing's HL0003 is not listed
        assertEquals("IT Service Desk", ((HotlineEntity) list.getAdapter().getItem(0)).hotlineName);
        assertEquals("HR Shared Services", ((HotlineEntity) list.getAdapter().getItem(1)).hotlineName);
        // findAllByCity takes both place codes in one comma-joined string. Two stored rows show
        // that the loaded hotlines were kept, not only shown.
        assertEquals(2, HotlineDBHelper.getInstance().findAllByCity("10000044,30019504").size());
        assertNotNull(HotlineDBHelper.getInstance().findByHotlineId("HL0001"));
    }
}
