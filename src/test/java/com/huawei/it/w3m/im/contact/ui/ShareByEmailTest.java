/*
 * Builds the share screen directly in e-mail mode, with a title and a timestamped link, and waits
 * until its friend list has rows. It then clicks the row whose contactsId is l00100002. The click
 * must add a confirmation DialogFragment. The test flushes pending fragment transactions to read
 * that dialog's title, confirms it, and unwraps the mail intent from the activity the screen
 * starts.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

import huawei.w3.MainActivity;

/**
 * The share screen in e-mail mode (nothing in the module opens it) lists my friends; picking one asks to
 * confirm and opens mail to that friend with the link in the body.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareByEmailTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void mailALinkToAFriend() throws Exception {
        MainActivity main = Launch.launch();
        Friends.befriendOnline("l00100002");
        // The current time makes the link unique for each run, so the body check cannot match an
        // earlier message.
        String url = "http://intranet.w3m.local/doc/" + System.currentTimeMillis();
        final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(main, ShareActivity.class)
                .putExtra(ShareActivity.COME_PARAMETER, ShareActivity.CODE_EMAIL)
                .putExtra(ShareActivity.SHARE_TITLE, "Travel policy").putExtra(ShareActivity.SHARE_URL, url)).setup().get();
        final ListView friends = (ListView) share.findViewById(R.id.w3s_contactListView);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return friends.getAdapter().getCount() > 0;
            }
        });
        // The loop keeps the last row whose contactsId matches.
        int li = -1;
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            if ("l00100002".equals(((ContactEntity) friends.getAdapter().getItem(i)).contactsId)) {
                li = i;
            }
        }
        ContactEntity liSi = (ContactEntity) friends.getAdapter().getItem(li);
        friends.performItemClick(null, li, 0);
        // Runs the dialog's pending add right away, so getFragments() already lists it. Index 0
        // relies on it being the only fragment in this screen.
        share.getSupportFragmentManager().executePendingTransactions();
        DialogFragment confirm = (DialogFragment) share.getSupportFragmentManager().getFragments().get(0);
        assertEquals(share.getString(R.string.share_email_dialog_title, liSi.name),
                ((TextView) confirm.getDialog().findViewById(R.id.prompt_title)).getText().toString());
        confirm.getDialog().findViewById(R.id.yes).performClick();

        // The mail intent comes nested as EXTRA_INTENT inside the started intent, so it is
        // unwrapped before its action and extras are checked.
        Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail address in the data must end with the friend's stored e-mail. The subject must
        // end with the title, the body must hold the link, and the share screen must finish.
        assertTrue(mail.getData().toString(), mail.getData().toString().endsWith(liSi.email));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Travel policy"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(url));
        assertTrue(share.isFinishing());
    }
}
