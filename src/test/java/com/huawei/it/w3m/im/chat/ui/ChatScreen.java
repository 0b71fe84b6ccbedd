package com.huawei.it.w3m.im.chat.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Outbox;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.xmpp.action.XmppUserChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

import huawei.w3.MainActivity;

/** The chat screen as a user reaches it, and what the device does around it (the message service, time passing). */
final class ChatScreen {

    static MainActivity main;

    private ChatScreen() {
    }

    /** Another person writes first (while the user is away); the user starts the app and opens that chat from the chat tab. */
    static ChatMsgActivity openChatWith(final String account, final String hello) throws Exception {
        Services.asUser(account, new Callable<Void>() {
            public Void call() throws Exception {
                XmppUserChatAction.getInstance().sendMessage("z00100001", null, hello, MessageType.TEXT_PLAIN, "", "");
                return null;
            }
        });
        main = Launch.launch();
        ChatScreens.shows(main, hello);
        quiet();
        return ChatScreens.openChat(main, account);
    }

    /** A finger put down on a view (the bottom bar acts on touch down). */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Waits (Services.waitFor, 30 s at most) until the condition holds, the message service running as the app starts it. */
    static void await(final Callable<Boolean> condition) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Outbox.runChatService();
                return condition.call();
            }
        });
    }

    /** On the share screen, once its recent chats are listed, taps the chat with the account. */
    static void pickRecent(TransmitActivity transmit, String account) throws Exception {
        final ListView recent = (ListView) transmit.findViewById(R.id.w3s_listview);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return recent.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < recent.getAdapter().getCount(); i++) {
            if (account.equals(((ConversationEntity) recent.getAdapter().getItem(i)).conversationId)) {
                recent.performItemClick(recent.getChildAt(i), i, i);
            }
        }
    }

    /**
     * Waits until the app's database worker has been idle for a second: it runs three jobs and keeps one waiting,
     * and drops the waiting one when more come (the screen that asked then shows nothing), as after login.
     */
    static void quiet() throws Exception {
        final long[] idleSince = {0};
        await(new Callable<Boolean>() {
            public Boolean call() {
                boolean idle = DBAsyncTask.threadPoolExecutor.getActiveCount() == 0
                        && DBAsyncTask.threadPoolExecutor.getQueue().isEmpty();
                if (!idle || idleSince[0] == 0) {
                    idleSince[0] = idle ? System.currentTimeMillis() : 0;
                }
                return idle && System.currentTimeMillis() - idleSince[0] >= 1000;
            }
        });
    }

    /** The first text view under root showing text. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the chat's message showing text, scrolled into sight; null if there is none. */
    static TextView message(ChatMsgActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        for (int i = list.getCount() - 1; i >= 0; i--) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = find(list, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the message showing text (the nearest view around it that takes taps). */
    static void tap(ChatMsgActivity chat, String text) {
        View v = message(chat, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Long-presses the message showing text (the nearest view around it that takes long presses). */
    static void longPress(ChatMsgActivity chat, String text) {
        View v = message(chat, text);
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }

    /** The items of the message menu shown by a long press. */
    static ListView menu() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (ListView) dialog.findViewById(R.id.context_menu_list);
    }

    /** Taps the positive button of the dialog on screen. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
    }

    /** The labels of the message menu on screen. */
    static java.util.List<String> items() {
        ListView menu = menu();
        java.util.List<String> items = new java.util.ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add((String) menu.getAdapter().getItem(i));
        }
        return items;
    }

    /** Taps the item of the message menu with this label. */
    static void choose(String label) {
        ListView menu = menu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Writes a small picture in the format to the file; returns the file. */
    static File picture(File file, Bitmap.CompressFormat format) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }
}
