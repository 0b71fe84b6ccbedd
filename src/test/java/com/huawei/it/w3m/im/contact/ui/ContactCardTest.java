/*
 * Checks what a card shows for four inputs: Li Si's profile fields, the user's own card, an
 * unknown account, and an intent with no key. The account is given in upper case as L00100002, and
 * the card still loads Li Si. The unknown account is built from the current time, so it is new on
 * each run, and its failure shows as a toast. With no extra at all, the activity finishes during
 * setup.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;

/** A contact card shows the person's profile from the platform; own card, unknown person, no key. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void cardShowsTheProfile() throws Exception {
        VcardActivity card = Cards.open("w3account", "L00100002", "Li Si 00100002");
        String screen = Screen.of(card);
        for (String shown : new String[] {"Mobile Platform Dept", "13800100002", "0755-28100002", "li.si@w3m.local",
            "Zhang San 00100001", "A1-102", "Shenzhen", "SZX", "+8"}) {
            // The message includes the whole screen text, so a failure shows what was rendered.
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }
        // On someone else's card both contactFastWithOthors and send message are visible, while on
        // the user's own card contactFastWithOthors is gone.
        assertEquals(View.VISIBLE, card.findViewById(R.id.contactFastWithOthors).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.w3s_details_send_message).getVisibility());

        VcardActivity own = Cards.open("w3account", "z00100001", "Zhang San 00100001");
        assertEquals(View.GONE, own.findViewById(R.id.contactFastWithOthors).getVisibility());

        final String failed = card.getString(R.string.magnet_mobile_signed_error_get_userinfo_failed);
        // The card opens with an empty expected text, and the failure is then checked only through
        // the get-user-info-failed toast.
        Cards.open("w3account", "x" + System.currentTimeMillis(), "");
        Screen.waitToast(failed);

        VcardActivity none = Robolectric.buildActivity(VcardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VcardActivity.class)).setup().get();
        // An intent without w3account or employeeId makes the card finish right after setup.
        assertTrue(none.isFinishing());
    }
}
