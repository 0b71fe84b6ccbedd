/*
 * Walks through the department screens. It opens the department list from the contacts tab and
 * waits for the expected text. It checks that row 1 starts the department screen for a custom
 * group and row 0 starts the wheel for the own department. On the wheel it taps the parent, then a
 * sibling, waits for the no-permission label, and taps the sibling again to get its manager's
 * card. tap and find share one rule: a circle is a ContactCircleView tagged with its department
 * code.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import com.huawei.it.w3m.im.contact.organization.ContactCircleView;

import huawei.w3.MainActivity;

/**
 * "Department" loads the departments the user manages and the tree (decrypted from the
 * platform); the own department opens as a wheel: up to the parent, into a sibling (no permission),
 * whose centre opens its manager's card; a custom group opens its member list.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizationTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void browseTheOrganization() throws Exception {
        MainActivity main = Launch.launch();
        main.select(1);
        main.getTab(1).getView().findViewById(R.id.departmentLayout).performClick();
        final OrganizationListActivity list = Robolectric.buildActivity(OrganizationListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The expected text lists the two entries in order; rows 0 and 1 are clicked below by that
        // order.
        Screen.waitShows(list, "M|Mobile Platform Dept\n- L|Lambda Project Team");
        ListView depts = (ListView) list.findViewById(R.id.contact_organization_deptlist);
        depts.performItemClick(null, 1, 1);
        Intent group = shadowOf(list).getNextStartedActivity();
        assertEquals(ContactDepartmentActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("G0001", group.getStringExtra("deptCode"));
        assertTrue(group.getBooleanExtra("customGroup", false));

        depts.performItemClick(null, 0, 0);
        Intent own = shadowOf(list).getNextStartedActivity();
        assertEquals("D1100", own.getStringExtra("deptCode"));
        final OrganizationActivity wheel = Robolectric.buildActivity(OrganizationActivity.class, own).setup().get();
        // The own department is permitted, so the deny label starts out not visible; moving to the
        // sibling shows it.
        assertTrue(wheel.findViewById(R.id.contact_organization_tv_deny).getVisibility() != View.VISIBLE);
        // D1000 is the parent and D1200 the sibling; each tap waits for the wheel to settle before
        // clicking.
        tap(wheel, "D1000");
        tap(wheel, "D1200");
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return wheel.findViewById(R.id.contact_organization_tv_deny).getVisibility() == View.VISIBLE;
            }
        });
        // A second tap on D1200, now the shown wheel, starts the manager's card instead of moving
        // again.
        tap(wheel, "D1200");
        Intent manager = shadowOf(wheel).getNextStartedActivity();
        assertEquals(VcardActivity.class.getName(), manager.getComponent().getClassName());
        assertEquals("s00100005", manager.getStringExtra("w3account"));
    }

    /** Taps the circle of the department once the wheel shows it (the old wheel gone after its animation). */
    private static void tap(final OrganizationActivity wheel, final String deptCode) throws Exception {
        // A one-element array lets the anonymous Callable hand the found view out, because it may
        // only capture final locals.
        final View[] circle = new View[1];
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup content = (ViewGroup) wheel.findViewById(R.id.contact_organization_content);
                circle[0] = find(content, deptCode);
                // A match alone is not enough, because a code can appear in both wheels while they
                // swap; one child must remain before the click.
                return circle[0] != null && content.getChildCount() == 1;
            }
        });
        circle[0].performClick();
    }

    private static View find(View view, String deptCode) {
        // The view itself is tested before its children, so the depth-first search returns a
        // matching parent before any matching descendant.
        if (view instanceof ContactCircleView && deptCode.equals(view.getTag())) {
            return view;
        }
        // The instanceof test in the loop condition ends at once for plain views, so leaves return
        // null without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), deptCode);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
