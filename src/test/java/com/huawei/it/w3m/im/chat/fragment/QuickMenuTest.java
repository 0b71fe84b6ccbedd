/*
 * Exercises the chat tab's plus popup end to end. pick opens the popup from the tab's right title
 * button, taps one of its buttons and returns the intent the main activity recorded; closed polls
 * until the popup window is gone. The test checks each button's target activity and that the popup
 * dismisses afterwards, then checks that the back key and a touch on the shade also dismiss it.
 * Each pick is followed by closed, so the next pick starts with the popup dismissed. The popup is
 * looked up by its root id through ChatScreens.window.
 */
package com.huawei.it.w3m.im.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.contact.ui.ContactAddFriendActivity;
import com.huawei.it.w3m.im.subscription.ui.ContactSearchPubsubActivity;

import huawei.w3.MainActivity;

/** The "+" menu of the chat tab starts a chat, adds a contact or public account, or scans; back or a tap outside closes it. */
@RunWith(RobolectricTestRunner.class)
public class QuickMenuTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void menuItemsOpenTheirScreensAndMenuCloses() throws Exception {
        MainActivity main = Launch.launch();
        // Settles the launched screen, with a 10000 ms bound, before the tab's view is used.
        Launch.settle(main, 10000);

        assertEquals(StartChatActivity.class.getName(), pick(main, R.id.start_chat).getComponent().getClassName());
        closed();
        assertEquals(ContactAddFriendActivity.class.getName(), pick(main, R.id.add_contact).getComponent().getClassName());
        closed();
        // The scanner belongs to another package, so it is checked by package and class name
        // strings instead of a class literal.
        Intent scan = pick(main, R.id.start_scan);
        assertEquals("huawei.w3.discover", scan.getComponent().getPackageName());
        assertEquals("huawei.w3.discover.qrcode.ui.CaptureActivity", scan.getComponent().getClassName());
        closed();
        // "add public account" leaves the menu open; back closes it.
        assertEquals(ContactSearchPubsubActivity.class.getName(), pick(main, R.id.add_pubsub).getComponent().getClassName());
        // Unlike the three items above, this one leaves the popup present after the tap.
        assertNotNull(ChatScreens.window(R.id.pop_buntons));
        // true means the main activity consumed the back key to close the popup.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        closed();

        // a tap on the shade outside the buttons closes it too
        main.getTab(0).getView().findViewById(R.id.w3_right_button).performClick();
        // The popup has to be found again after the button tap, since the earlier one was
        // dismissed.
        View menu = ChatScreens.window(R.id.pop_buntons);
        assertNotNull(menu);
        long now = SystemClock.uptimeMillis();
        // The popup root's first child is taken as the shade that lies behind the buttons.
        View shade = ((ViewGroup) menu).getChildAt(0);
        // Both the down time and the event time are now; the point is x 1 and y one pixel above
        // the shade's bottom edge, its lower-left corner.
        shade.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, shade.getHeight() - 1, 0));
        closed();
    }

    /** Opens the menu with the "+" button and taps one of its buttons; the screen it starts. */
    private static Intent pick(MainActivity main, int button) {
        // Tab 0 is the chat tab, and its right title button is the plus that opens the popup.
        main.getTab(0).getView().findViewById(R.id.w3_right_button).performClick();
        View menu = ChatScreens.window(R.id.pop_buntons);
        assertNotNull("menu not shown", menu);
        menu.findViewById(button).performClick();
        // getNextStartedActivity consumes the recorded intent, so each pick sees only what its own
        // tap started, or null if the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void closed() throws Exception {
        // Polls for up to 10 s, and then asserts separately that the popup is gone.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                View menu = ChatScreens.window(R.id.pop_buntons);
                // The closing animation is attached to the view inside the window that carries the
                // popup's id.
                Animation closing = menu == null ? null : menu.findViewById(R.id.pop_buntons).getAnimation();
                if (closing != null) { // a frame of the screen: the closing animation runs on drawing
                    // Each poll advances the animation to the current animation clock, so it can
                    // reach its end with no drawing pass.
                    closing.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
                }
                return menu == null;
            }
        });
        assertNull(ChatScreens.window(R.id.pop_buntons));
    }

}
