package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.ListView;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.w3.appmanager.utils.BundleManager;

/**
 * The hotline list opened from another bundle (w3_bundle_args: country and call type to scroll to), and its
 * checks: a place the platform has no hotlines for, and no network with nothing stored.
 */
@RunWith(RobolectricTestRunner.class)
public class HotlineChecksTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void otherBundleNoHotlineAndOffline() throws Exception {
        // all of China (no city), scrolled to the first hotline of call type 3 (fax)
        final HotlineActivity china = open("{\"countryCode\":\"10000044\",\"calltype\":3}");
        final ListView list = (ListView) china.findViewById(R.id.listview);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        assertEquals(2, list.getSelectedItemPosition());
        assertEquals("Beijing Office Reception", ((HotlineEntity) list.getSelectedItem()).hotlineName);

        // a country without hotlines: the platform answers nothing, so "no hotline"
        open("{\"countryCode\":\"10009999\"}");
        Screen.waitToast(text(R.string.w3_hotline_tag));

        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        open("{\"countryCode\":\"10009998\"}");
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(text(R.string.clock_ping_ip_error), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the hotlines the way another bundle does: BundleManager with the Base64 JSON arguments. */
    private static HotlineActivity open(String json) throws Exception {
        String args = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
        Context context = RuntimeEnvironment.getApplication();
        BundleManager.openResource(context, new URI("activity://" + context.getPackageName()
                + "/hotlineActivity?w3_bundle_args=" + args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(HotlineActivity.class, intent).setup().get();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
