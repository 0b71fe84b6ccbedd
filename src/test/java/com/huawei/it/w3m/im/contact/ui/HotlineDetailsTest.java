/*
 * Drives the hotline screens under Robolectric: it opens the list, waits for two rows, taps the
 * first and builds the details activity from the intent the list started, then checks the shown
 * fields. The office-phone row opens a popup with one child per number, and tapping one gives an
 * ACTION_CALL intent. The e-mail row gives an intent whose EXTRA_INTENT extra carries an
 * ACTION_SENDTO intent. A second details activity, built only with SERVICE_CALLID HL0004, checks a
 * hotline whose fields arrive after the screen starts, so each check on loaded data first waits
 * through Services.waitFor.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;

/**
 * Tapping a hotline shows its details by call type (1: service hotline with working hours); several phone
 * numbers give a popup, a tapped number is called, the e-mail opens mail; a hotline not stored comes from the platform.
 */
@RunWith(RobolectricTestRunner.class)
public class HotlineDetailsTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void detailsCallAndMail() throws Exception {
        HotlineActivity hotlines = Robolectric.buildActivity(HotlineActivity.class,
                new Intent().setClassName("com.huawei.it.w3m.im", HotlineActivity.class.getName())).setup().get();
        final ListView list = (ListView) hotlines.findViewById(R.id.listview);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // Robolectric records started activities instead of launching them, so the details screen
        // is built by hand from the intent the list started for position 0.
        list.performItemClick(null, 0, 0);
        final HotlineDetailsActivity details = Robolectric.buildActivity(HotlineDetailsActivity.class,
                shadowOf(hotlines).getNextStartedActivity()).setup().get();
        // The name field is filled only once the details have loaded, so the wait keys on it
        // before any field is read.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return "IT Service Desk".equals(text(details, R.id.hotlineName));
            }
        });
        assertEquals(details.getString(R.string.w3s_introduction_of_hotline), text(details, R.id.hotline_introduction_name));
        assertEquals("Mon-Fri 08:30-18:00", value(details, R.id.w3s_working_time));
        assertEquals("it.desk@w3m.local", value(details, R.id.w3s_hotline_email));
        // Two numbers sit in one value, joined by a newline; they match the two children the popup
        // shows below.
        assertEquals("0755-28100100\n0755-28100101", value(details, R.id.w3s_office_phone));
        // Fax and contact-person rows stay hidden for this hotline, so a hotline with those fields
        // would fail these two checks.
        assertEquals(View.GONE, details.findViewById(R.id.fax_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.interface_person_layout).getVisibility());

        details.findViewById(R.id.w3s_office_phone).performClick();
        // The popup is read as the application's latest popup window, so no other popup may open
        // between the click and this line.
        ViewGroup numbers = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.contact_hotline_phone_container);
        assertEquals(2, numbers.getChildCount());
        // Child 1 is the second number, so the call intent must carry tel:0755-28100101, not the
        // first number.
        numbers.getChildAt(1).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0755-28100101", call.getData().toString());

        details.findViewById(R.id.w3s_hotline_email).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT. Only the wrapped intent's data
        // is checked, and only its suffix, so the scheme part in front is not fixed by this test.
        Intent mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString(), mail.getData().toString().endsWith("it.desk@w3m.local"));

        // not stored here (another country): the details come from the platform
        final Activity london = Robolectric.buildActivity(HotlineDetailsActivity.class, new Intent(details,
                HotlineDetailsActivity.class).putExtra(HotlineDetailsActivity.SERVICE_CALLID, "HL0004")).setup().get();
        // The intent is built from the details activity as context and carries only the call id,
        // so the name and phone shown come from the load alone.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return "London Security".equals(text(london, R.id.hotlineName));
            }
        });
        assertEquals("+44-20-7100-0400", value(london, R.id.w3s_office_phone));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The value of an EntryView row. */
    private static String value(Activity activity, int id) {
        // EntryView rows keep their text in a child with id entry_value, so the row is found first
        // and then the child inside it. A row without that child makes this throw
        // NullPointerException.
        return ((TextView) activity.findViewById(id).findViewById(R.id.entry_value)).getText().toString();
    }
}
