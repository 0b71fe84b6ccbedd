package com.huawei.it.w3m.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import com.huawei.it.w3m.im.chat.adapter.LastMsgAdapter;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;

import huawei.w3.MainActivity;

/** The chat tab and the chat screen as a user reaches them, for the tests of those screens. */
public final class ChatScreens {

    private ChatScreens() {
    }

    /** Waits until the screen shows every text. */
    public static void shows(final MainActivity main, final String... texts) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                String screen = main.describe();
                for (String text : texts) {
                    if (!screen.contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The position of a conversation in the chat tab's list (the search header is 0); -1 when not listed. */
    public static int row(MainActivity main, String chatId) {
        ListView list = (ListView) main.getTab(0).getView().findViewById(R.id.chat_list_lv);
        LastMsgAdapter adapter = (LastMsgAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (chatId.equals(adapter.getItem(i).conversationId)) {
                return i + 1;
            }
        }
        return -1;
    }

    /** Taps the conversation's row in the chat tab; the intent of the screen it starts. */
    public static Intent tap(MainActivity main, String chatId) {
        int row = row(main, chatId);
        assertTrue(chatId + " not listed", row > 0);
        ((ListView) main.getTab(0).getView().findViewById(R.id.chat_list_lv)).performItemClick(null, row, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits for the conversation in the chat tab, taps it and starts the chat screen. */
    public static ChatMsgActivity openChat(final MainActivity main, final String chatId) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return row(main, chatId) > 0;
            }
        });
        return Robolectric.buildActivity(ChatMsgActivity.class, tap(main, chatId)).setup().get();
    }

    /** Waits until the chat's last message has a content as wanted; the chat's messages (its list's adapter, without header and footer). */
    public static MsgAdapter awaitLast(ChatMsgActivity chat, final Predicate<String> content) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        final MsgAdapter messages = (MsgAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return messages.getCount() > 0 && content.test(messages.getItem(messages.getCount() - 1).msgContent);
            }
        });
        return messages;
    }

    /** The root of the window on screen (a drop-down menu, say) that holds a view of this id; null when none. */
    public static View window(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.findViewById(id) != null) {
                return root;
            }
        }
        return null;
    }
}
