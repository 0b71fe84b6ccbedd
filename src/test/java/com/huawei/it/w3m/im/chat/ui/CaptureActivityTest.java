/*
 * Checks that the chat module's CaptureActivity only forwards to another bundle's scanner, in two
 * modes chosen by the needResult extra. Without that extra, the scanner is started with
 * isHandleResult 0, the caller's extras are passed on, and the activity finishes at once. With
 * needResult 1, it starts the scanner for a result with isHandleResult 1 and waits. It then
 * replies RESULT_OK with the scanner's data, even when the scanner answered RESULT_CANCELED.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** chat.ui.CaptureActivity (started by nothing in the module) forwards to the other bundle's scanner. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void forwardsAndClosesAtOnceWithoutResult() {
        Activity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("text", "kept")).setup().get();
        Intent scan = shadowOf(capture).getNextStartedActivity();
        assertEquals("huawei.w3.discover.qrcode.ui.CaptureActivity", scan.getComponent().getClassName());
        // The default of -1 proves that 0 was set explicitly.
        assertEquals(0, scan.getIntExtra("isHandleResult", -1));
        // Extras of the starting intent, text here, are carried over onto the scanner's intent.
        assertEquals("kept", scan.getStringExtra("text"));
        assertTrue(capture.isFinishing());
    }

    @Test
    public void waitsForTheScanAndAlwaysAnswersOk() {
        Activity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("needResult", 1)).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(1, scan.intent.getIntExtra("isHandleResult", -1));
        assertFalse(capture.isFinishing());
        // The scanner answers with cancelled here, yet the result code checked below must still be
        // OK.
        shadowOf(capture).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent().putExtra("code", "QR"));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("QR", shadowOf(capture).getResultIntent().getStringExtra("code"));
        assertTrue(capture.isFinishing());
    }
}
