/*
 * Opens Li Si's card and checks that each action button starts the matching system intent: call,
 * call the inner number, SMS, mail through a chooser, and insert into the phone book with the
 * card's fields as extras. A long press copies the mobile number and shows a toast. A second card,
 * for h00100010, checks the invite SMS, whose text includes the current user's name, and the
 * toasts shown when mail or an inner number is missing.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.W3mApp;

/** From a card the user calls, texts, mails, saves to the phone book, copies; a non-IM user is invited. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void cardHandsThePersonToPhoneSmsAndMail() throws Exception {
        Launch.launch();
        VcardActivity card = Cards.open("w3account", "l00100002", "Li Si 00100002");
        // The inner number is on vcard_inter_telephoneid, which is separate from the mobile number
        // on vcardtelephoneid; both use ACTION_CALL.
        assertEquals("tel:13800100002", next(card, R.id.vcardtelephoneid, Intent.ACTION_CALL).getDataString());
        assertEquals("tel:0755-28100002", next(card, R.id.vcard_inter_telephoneid, Intent.ACTION_CALL).getDataString());
        assertEquals("smsto:13800100002", next(card, R.id.w3s_details_sms, Intent.ACTION_SENDTO).getDataString());
        // Mail goes through a chooser, so the mailto intent is read from the chooser's
        // EXTRA_INTENT; the expected data keeps a space after "mailto:".
        Intent mail = next(card, R.id.w3s_details_email, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto: li.si@w3m.local", mail.getDataString());
        // The insert intent carries the mobile number, the inner number and the mail as the extras
        // phone, secondary_phone and email.
        Intent insert = next(card, R.id.w3s_details_addContact, Intent.ACTION_INSERT);
        assertEquals("13800100002", insert.getStringExtra("phone"));
        assertEquals("0755-28100002", insert.getStringExtra("secondary_phone"));
        assertEquals("li.si@w3m.local", insert.getStringExtra("email"));

        // A long press copies the number instead of calling it, and confirms with the w3_vait_copy
        // toast.
        card.findViewById(R.id.vcardtelephoneid).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13800100002", clipboard.getText().toString());
        assertEquals(card.getString(R.string.w3_vait_copy), ShadowToast.getTextOfLatestToast());

        VcardActivity outsider = Cards.open("w3account", "h00100010", "He Shi 00100010");
        // The invite text embeds the current user's name, which loads asynchronously; waiting
        // until it is non-null avoids comparing against a text built without it.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return W3mApp.getInstance().getCurrentUser().name != null;
            }
        });
        Intent invite = next(outsider, R.id.w3s_details_invite_install, Intent.ACTION_SENDTO);
        assertEquals("smsto:13800100010", invite.getDataString());
        // The invite string is formatted with "Zhang San", the name expected for the current user.
        assertEquals(card.getString(R.string.w3s_invite_install_w3mobile_smstext, "Zhang San"), invite.getStringExtra("sms_body"));
        outsider.findViewById(R.id.w3s_details_email).performClick();
        assertEquals(card.getString(R.string.w3s_details_no_email), ShadowToast.getTextOfLatestToast());
        outsider.findViewById(R.id.vcard_inter_telephoneid).performClick();
        assertEquals(card.getString(R.string.w3s_details_no_innertel), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each click must start exactly one activity. getNextStartedActivity returns started intents
     * in the order of the clicks, and a click that starts nothing gives null and fails on
     * getAction.
     */
    private static Intent next(VcardActivity card, int view, String action) {
        card.findViewById(view).performClick();
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }
}
