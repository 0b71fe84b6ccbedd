package com.huawei.it.w3m.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.ui.NewsDetailsActivity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.PubsubActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;
import com.huawei.it.w3m.im.xmpp.action.XmppUserChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.system.HostSettings;

import huawei.w3.MainActivity;

/** What the service-number tests share: the app launched with its followed numbers synced; calls to the platform. */
public final class Pubsubs {

    private Pubsubs() {
    }

    /** Starts the app from the launcher and waits until the login sync has stored the followed number nodeId. */
    public static MainActivity launchFollowing(String nodeId) throws Exception {
        Services.start();
        MainActivity main = Launch.launch();
        following(nodeId);
        return main;
    }

    /** Waits until the login sync has stored the followed number nodeId. */
    public static void following(final String nodeId) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                PubsubEntity e = PubsubDBHelper.getInstance().findById(nodeId);
                return e != null && e.isSubscribed && e.getPubsubName() != null;
            }
        });
    }

    /** Contacts tab > Public accounts > taps the row named name: the intent of the screen it starts. */
    public static Intent tapFollowed(MainActivity main, String name) {
        main.select(1);
        main.getTab(1).getView().findViewById(R.id.pubsubLayout).performClick();
        PubsubActivity list = Robolectric.buildActivity(PubsubActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(R.id.pubsubListView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView row = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.w3s_pubsub_name);
            if (name.equals(row.getText().toString())) {
                rows.performItemClick(null, i, i);
                return shadowOf(list).getNextStartedActivity();
            }
        }
        throw new AssertionError(name + " is not among the followed numbers");
    }

    /** Contacts tab > Public accounts > the row named name: the service-number chat that opens. */
    public static PublicNoChatListActivity openChat(MainActivity main, String name) {
        return Robolectric.buildActivity(PublicNoChatListActivity.class, tapFollowed(main, name)).setup().get();
    }

    /** Taps the chat's bottom menu showing menu, then (unless null) the item of its popup showing item. */
    public static void menu(PublicNoChatListActivity chat, String menu, String item) {
        click(chat.findViewById(R.id.service_bottom_bar_menu_layout), menu);
        if (item != null) {
            click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
        }
    }

    /** Types the text in the chat's input bar and touches Send (it sends on the touch). */
    public static void say(PublicNoChatListActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.et_content)).setText(text);
        chat.findViewById(R.id.btn_send).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Clicks the view showing text (or the nearest of its parents that takes clicks). */
    private static void click(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        if (v == null) {
            throw new AssertionError("nothing to click for " + text);
        }
        v.performClick();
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

    /** The chat of the followed number named name, then its title bar's details button: the details page. */
    public static W3PubSubDetailsActivity openDetails(MainActivity main, String name) {
        return openDetails(openChat(main, name));
    }

    /** The title bar's details button of a service-number chat: the details page. */
    public static W3PubSubDetailsActivity openDetails(PublicNoChatListActivity chat) {
        chat.findViewById(R.id.w3_right_button).performClick();
        return Robolectric.buildActivity(W3PubSubDetailsActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    /**
     * Pushes a news item titled title to Company News (HX0002), opens the number's chat and taps the item: the news
     * page that opens, its page reported loaded as the browser would, once its bar of comments and likes is shown.
     */
    public static NewsDetailsActivity openNews(MainActivity main, final String title) throws Exception {
        String id = "N" + System.currentTimeMillis();
        push("HX0002", "{\"id\":\"" + id + "\",\"MsgType\":\"news\","
                + "\"Articles\":[{\"itemId\":\"" + id + "\",\"item\":{\"Title\":\"" + title + "\",\"Description\":\"About "
                + title + "\",\"PicUrl\":\"" + gateway() + "/platform/image?key=" + id + "\",\"PicLink\":\"" + gateway()
                + "/platform/article?nodeId=HX0002&messageDataId=" + id + "\",\"isComment\":\"1\"}}]}");
        final PublicNoChatListActivity chat = openChat(main, "Company News");
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return chatText(chat).contains(title);
            }
        });
        chatRow(chat, title).findViewById(R.id.single_news_content_display_layout).performClick();
        final NewsDetailsActivity news = Robolectric.buildActivity(NewsDetailsActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        WebView page = (WebView) news.findViewById(R.id.pubsub_news_details_wv);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return news.findViewById(R.id.pubsub_news_details_bottom).getVisibility() == View.VISIBLE;
            }
        });
        return news;
    }

    /** The row view of the service-number chat whose texts contain text (a fresh one each call), or null. */
    public static View chatRow(PublicNoChatListActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.service_chat_list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (MainActivity.texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** The texts the service-number chat's message rows show, one line a row. */
    public static String chatText(PublicNoChatListActivity chat) {
        return Screen.rows((ListView) chat.findViewById(R.id.service_chat_list));
    }

    /** Before the app starts: l00100002 writes to the user, so that the app has a chat with l00100002 to share into. */
    public static void chatFromLiSi() throws Exception {
        Services.start();
        final String hello = "Hello " + System.currentTimeMillis();
        Services.asUser("l00100002", new Callable<Void>() {
            public Void call() throws Exception {
                XmppUserChatAction.getInstance().sendMessage("z00100001", UUID.randomUUID().toString(), hello,
                        MessageType.TEXT_PLAIN, "", "");
                return null;
            }
        });
    }

    /** The share screen's conversation picker: picks the chat with l00100002 (once the app has it). */
    public static void pickLiSi(TransmitActivity transmit) throws Exception {
        final ListView chats = (ListView) transmit.findViewById(R.id.w3s_listview);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return liSi(chats) >= 0;
            }
        });
        chats.performItemClick(null, liSi(chats), liSi(chats));
    }

    private static int liSi(ListView chats) {
        for (int i = 0; chats.getAdapter() != null && i < chats.getAdapter().getCount(); i++) {
            Object item = chats.getAdapter().getItem(i);
            if (item instanceof ConversationEntity && "l00100002".equals(((ConversationEntity) item).conversationId)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the chat with l00100002 holds a message of type type, sent, whose content contains text. */
    public static boolean sentToLiSi(String type, String text) {
        for (MsgEntity m : MsgDbHelper.getInstance().findAll("t_conversation_id = ?", new String[] {"l00100002"})) {
            if (type.equals(m.msgType) && m.msgContent.contains(text) && "SUCCEED".equals(m.msgSendState)) {
                return true;
            }
        }
        return false;
    }

    /** The platform's address (setting gateway.url). */
    public static String gateway() {
        return HostSettings.get("gateway.url");
    }

    /** The service number publishes the news item payload (JSON) through the platform's own push route. */
    public static void push(String nodeId, String payload) throws Exception {
        assertEquals(200, post("/platform/push", "{\"nodeId\":\"" + nodeId + "\",\"payload\":" + payload + "}").getResponseCode());
    }

    /** POSTs body (JSON, may be null) to the platform at pathAndQuery as the settings' user; returns the answer. */
    public static String platform(String pathAndQuery, String body) throws Exception {
        HttpURLConnection c = post(pathAndQuery, body);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static HttpURLConnection post(String pathAndQuery, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HostSettings.get("gateway.url") + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-W3M-User", HostSettings.get("user.account"));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
