package com.huawei.it.w3m.im.subscription.cc;

import java.util.concurrent.Callable;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;

/** What the customer-service tests wait for in a service-number chat (opened and used through Pubsubs): its rows, the session state. */
final class ServiceChat {

    private ServiceChat() {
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
}
