package com.huawei.it.w3m.im.subscription.cc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.widget.BottomMenuBar;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.ui.PubsubActivity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;

import huawei.w3.MainActivity;

/** A service-number chat as the user reaches and uses it: Contacts, Public accounts, the number; its menus and input bar. */
final class ServiceChat {

    private ServiceChat() {
    }

    /** Contacts tab, "Public accounts", then the followed number of that name (once the login sync has stored it). */
    static PublicNoChatListActivity open(MainActivity main, final String nodeId, String name) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return PubsubDBHelper.getInstance().findById(nodeId) != null;
            }
        });
        main.getTab(1).getView().findViewById(R.id.pubsubLayout).performClick();
        PubsubActivity numbers = Robolectric.buildActivity(PubsubActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        final ListView list = (ListView) numbers.findViewById(R.id.pubsubListView);
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (MainActivity.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(numbers).getNextStartedActivity();
        return Robolectric.buildActivity(PublicNoChatListActivity.class, intent).setup().get();
    }

    /** Taps a bottom menu, then the item of its popup. */
    static void menu(PublicNoChatListActivity chat, String menu, String item) {
        click(find(chat.findViewById(R.id.service_bottom_bar_menu_layout), menu));
        BottomMenuBar bar = (BottomMenuBar) ((ViewGroup) chat.findViewById(R.id.service_bottom_bar_menu_layout)).getChildAt(0);
        if (item != null) {
            click(find(bar.getmPopupWindow().getContentView(), item));
        }
    }

    /** Types the text and touches Send. */
    static void say(PublicNoChatListActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.et_content)).setText(text);
        chat.findViewById(R.id.btn_send).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Waits until a message row shows the text. */
    static void awaitRow(final PublicNoChatListActivity chat, final String text) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.chatText(chat).contains(text);
            }
        });
    }

    /** Waits until the session is in that state. */
    static void awaitState(final Class<?> state) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return state.isInstance(CCEngine.getInstance().ccState);
            }
        });
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
