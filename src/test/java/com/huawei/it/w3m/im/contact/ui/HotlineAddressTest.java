/*
 * Opens the hotline screen, starts the address picker from its locate button, and checks the
 * picker: two country groups load with China-Shenzhen preselected, the search box filters them,
 * and picking Beijing stores a city code keyed by the user name. The result is then handed back to
 * the hotline screen by hand, and its list must reload to a single Beijing entry.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.w3.mobile.core.utility.Commons;

/** The locate button, the platform's countries and cities, search, picking Beijing, and the list reloads. */
@RunWith(RobolectricTestRunner.class)
public class HotlineAddressTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void changeCity() throws Exception {
        // The intent names its component by package and class name, so the activity is built with
        // a complete component.
        HotlineActivity hotlines = Robolectric.buildActivity(HotlineActivity.class,
                new Intent().setClassName("com.huawei.it.w3m.im", HotlineActivity.class.getName())).setup().get();
        final ListView list = (ListView) hotlines.findViewById(R.id.listview);
        hotlines.findViewById(R.id.hotline_btn_location).performClick();
        // getNextStartedActivityForResult keeps the exact intent, which is reused later when the
        // result is fed back.
        Intent pick = shadowOf(hotlines).getNextStartedActivityForResult().intent;
        final HotlineAddressActivity address = Robolectric.buildActivity(HotlineAddressActivity.class, pick).setup().get();
        final ExpandableListView places = (ExpandableListView) address.findViewById(R.id.location_ListView);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return places.getExpandableListAdapter().getGroupCount() == 2;
            }
        });
        TextView chosen = (TextView) address.findViewById(R.id.w3s_hotline_select_city);
        assertEquals("China-Shenzhen", chosen.getText().toString());

        // Filtering runs on each text change. No match shows the w3s_no_result toast, "Lond"
        // leaves one group with one city, and empty text brings back both groups.
        EditText search = (EditText) address.findViewById(R.id.searchcontainer_location);
        search.setText("Atlantis");
        assertEquals(address.getString(R.string.w3s_no_result), ShadowToast.getTextOfLatestToast());
        search.setText("Lond");
        assertEquals(1, places.getExpandableListAdapter().getGroupCount());
        assertEquals(1, places.getExpandableListAdapter().getChildrenCount(0));
        search.setText("");
        assertEquals(2, places.getExpandableListAdapter().getGroupCount());

        // Flat positions count group headers and the children of expanded groups, so group 0 is
        // expanded first. Group 0's header is at 0, child 0 at 1, and Beijing, child 1, at 2.
        places.expandGroup(0);
        int beijing = places.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        places.performItemClick(null, beijing, 0);
        assertEquals("China-Beijing", chosen.getText().toString());
        // The right button confirms the choice and sets RESULT_OK; the city code is saved under
        // the user name followed by "CityCode".
        address.findViewById(R.id.w3_right_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        assertEquals("30019505", SharedPreferencesUtils.getInstance().getString(Commons.getUserName() + "CityCode"));

        // Robolectric does not deliver the picker's result to the hotline screen, so receiveResult
        // passes RESULT_OK with the original intent, as if the picker had returned.
        shadowOf(hotlines).receiveResult(pick, Activity.RESULT_OK, null);
        // The reload is asynchronous; the wait passes only when the list holds one entry and it is
        // Beijing Office Reception.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1
                        && "Beijing Office Reception".equals(((HotlineEntity) list.getAdapter().getItem(0)).hotlineName);
            }
        });
    }
}
