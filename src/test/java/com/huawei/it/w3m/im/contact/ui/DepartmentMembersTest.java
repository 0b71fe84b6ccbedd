/*
 * Opens the organization list from the contacts tab, enters the custom group at position 1, and
 * checks its members with the manager section on top, each row showing a name and a department
 * path. Typing "sun" filters down to Sun Qi, the delete button restores the list, and tapping a
 * member starts a card by w3account. A department is then opened directly by deptCode and
 * managerAccount, and only its people show.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;

import huawei.w3.MainActivity;

/**
 * A custom group's and a department's members (decrypted from the platform), managers on top;
 * the search box filters, its clear button restores, a member opens the card.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartmentMembersTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void groupAndDepartmentMembers() throws Exception {
        MainActivity main = Launch.launch();
        main.select(1);
        main.getTab(1).getView().findViewById(R.id.departmentLayout).performClick();
        final OrganizationListActivity list = Robolectric.buildActivity(OrganizationListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits for the group row to be listed before clicking list position 1.
        Screen.waitShows(list, "L|Lambda Project Team");
        ((ListView) list.findViewById(R.id.contact_organization_deptlist)).performItemClick(null, 1, 1);
        final ContactDepartmentActivity group = Robolectric.buildActivity(ContactDepartmentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The expected text fixes the order: the manager section first, then the members grouped
        // under the letters C, L and S.
        Screen.waitShows(group, "Group manager\n- Zhang San 00100001|R&D Center/Mobile Platform Dept\n- Group members\n"
                + "- C|Chen Kefu 00100009|Sales Center/Customer Service Dept\n- L|Li Si 00100002|R&D Center/Mobile Platform Dept\n"
                + "- S|Sun Qi 00100005|R&D Center/Testing Dept\n");

        ((EditText) group.findViewById(R.id.contact_department_search)).setText("sun");
        // Filtering is asynchronous, so the test waits up to 10 seconds for Li Si to vanish before
        // checking that Sun Qi remains.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return !Screen.of(group).contains("Li Si");
            }
        });
        assertTrue(Screen.of(group).contains("Sun Qi 00100005"));
        group.findViewById(R.id.contact_department_search_delete).performClick();
        // Clearing with the delete button brings the full list back, Li Si included.
        Screen.waitShows(group, "Li Si 00100002");

        ListView members = (ListView) group.findViewById(R.id.w3s_contactListView);
        // Li Si is adapter row 4, after the group manager heading (0), Zhang San (1), the members
        // heading (2) and Chen Kefu (3); the header views are added on top of that.
        int liSi = 4 + members.getHeaderViewsCount();
        members.performItemClick(null, liSi, liSi);
        Intent card = shadowOf(group).getNextStartedActivity();
        // The card is started with the lower-case account under w3account.
        assertEquals("l00100002", card.getStringExtra("w3account"));

        final ContactDepartmentActivity dept = Robolectric.buildActivity(ContactDepartmentActivity.class,
                new Intent(main, ContactDepartmentActivity.class).putExtra("deptCode", "D1100")
                        .putExtra("managerAccount", "z00100001")).setup().get();
        // In department D1100, Li Si must show and Sun Qi, listed under the Testing Dept, must
        // not.
        Screen.waitShows(dept, "Department manager\n- Zhang San 00100001|R&D Center/Mobile Platform Dept\n");
        assertTrue(Screen.of(dept).contains("Li Si 00100002"));
        assertFalse(Screen.of(dept).contains("Sun Qi"));
    }
}
