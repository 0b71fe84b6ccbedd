package com.huawei.it.w3m.im.contact.ui;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.Screen;

/** Opens a contact card as the contact screens do (extra w3account or employeeId) and waits until it shows the text. */
final class Cards {

    private Cards() {
    }

    static VcardActivity open(String extra, String key, String shows) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), VcardActivity.class).putExtra(extra, key), shows);
    }

    static VcardActivity open(Intent intent, String shows) throws Exception {
        return Screen.waitShows(Robolectric.buildActivity(VcardActivity.class, intent).setup().get(), shows);
    }
}
