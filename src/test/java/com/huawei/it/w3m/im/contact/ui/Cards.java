package com.huawei.it.w3m.im.contact.ui;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;

/** Opens a contact card as the contact screens do (extra w3account or employeeId) and waits until it shows the text. */
final class Cards {

    private Cards() {
    }

    static VcardActivity open(String extra, String key, final String shows) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), VcardActivity.class).putExtra(extra, key), shows);
    }

    static VcardActivity open(Intent intent, final String shows) throws Exception {
        final VcardActivity card = Robolectric.buildActivity(VcardActivity.class, intent).setup().get();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Screen.of(card).contains(shows);
            }
        });
        return card;
    }
}
