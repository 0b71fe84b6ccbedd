/*
 * Checks the two web forms that the hotline screens open. It builds a details activity for HL0001,
 * waits for its name, and picks error correction from the right-button menu. It then builds the
 * form activity from the started intent and parses the URL that its web view last loaded. A second
 * path builds the hotline list and taps its add button. The two forms are told apart only by their
 * title text and by the query of the loaded URL.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;

/**
 * Details "..." then "error correction" opens the correction form for that hotline; the list's edit
 * button opens the add-hotline form (web forms of another system, loaded into the Cordova web view).
 */
@RunWith(RobolectricTestRunner.class)
public class HotlineFormTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void correctAndAddForms() throws Exception {
        final HotlineDetailsActivity details = Robolectric.buildActivity(HotlineDetailsActivity.class,
                new Intent().setClassName("com.huawei.it.w3m.im", HotlineDetailsActivity.class.getName())
                        .putExtra(HotlineDetailsActivity.SERVICE_CALLID, "HL0001")).setup().get();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return "IT Service Desk".equals(((TextView) details.findViewById(R.id.hotlineName)).getText().toString());
            }
        });
        // Screen.menu gets the anchor view and the id of the item to choose; the next started
        // activity is then the correction form.
        Screen.menu(details.findViewById(R.id.w3_right_button), R.id.hotline_error_correction);
        HotlineMangaerActivity correct = Robolectric.buildActivity(HotlineMangaerActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals(correct.getString(R.string.w3_modify_hotline), title(correct));
        // Uri reads the query only after the first '?'. Turning the '?' after index.html into '&'
        // joins the form's parameters onto an earlier query, so getQueryParameter finds them.
        // Without an earlier '?', the URL would have no query at all and each lookup below would
        // return null.
        Uri form = Uri.parse(url(correct).replace("index.html?", "index.html&"));
        assertEquals("12", form.getQueryParameter("taskId"));
        // Only the start of taskContent is fixed, so any text after the hotline name does not fail
        // the check.
        assertTrue(form.getQueryParameter("taskContent"), form.getQueryParameter("taskContent").startsWith("IT Service Desk"));
        assertEquals("Shenzhen", form.getQueryParameter("subCity"));
        assertEquals("China", form.getQueryParameter("subNation"));
        // The json parameter is itself a JSON object. Here the region and representative-office
        // codes are equal, while the office code differs.
        JSONObject codes = JSON.parseObject(form.getQueryParameter("json"));
        assertEquals("10000044", codes.getString("regionCode"));
        assertEquals("30019504", codes.getString("officeCode"));
        assertEquals("10000044", codes.getString("repOfficeCode"));

        HotlineActivity hotlines = Robolectric.buildActivity(HotlineActivity.class,
                new Intent().setClassName("com.huawei.it.w3m.im", HotlineActivity.class.getName())).setup().get();
        hotlines.findViewById(R.id.hotline_btn_add).performClick();
        HotlineMangaerActivity add = Robolectric.buildActivity(HotlineMangaerActivity.class,
                shadowOf(hotlines).getNextStartedActivity()).setup().get();
        assertEquals(add.getString(R.string.w3_add_hotline), title(add));
        // Only the URL's ending identifies the add form: taskId 11 here, against 12 for the
        // correction form above.
        assertTrue(url(add), url(add).endsWith("pubnumId=56&taskId=11"));
    }

    private static String title(Activity form) {
        return ((TextView) form.findViewById(R.id.w3_title)).getText().toString();
    }

    private static String url(Activity form) {
        // The web view's shadow records the last URL passed to loadUrl, so this reads what the
        // form requested, not what a page rendered.
        return shadowOf((WebView) form.findViewById(R.id.hotlinemanger)).getLastLoadedUrl();
    }
}
