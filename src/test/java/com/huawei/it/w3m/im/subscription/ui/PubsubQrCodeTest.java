/*
 * Opens IT Service's details from a main screen following HX0001, clicks the QR code row and
 * builds the QR activity from the intent that click started. The card name is checked at once. The
 * picture is awaited until the image view holds a BitmapDrawable and run/platform.log records a
 * request for key qr-HX0001 at size 400.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;

import huawei.w3.MainActivity;

/** The details page's QR code row shows the number's name and its large QR picture, fetched from the platform. */
@RunWith(RobolectricTestRunner.class)
public class PubsubQrCodeTest {

    @Test
    public void qrCodeShown() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0001");
        W3PubSubDetailsActivity details = Pubsubs.openDetails(main, "IT Service");
        details.findViewById(R.id.pubsub_details_qrcode).performClick();
        W3PubQRCodesActivity qr = Robolectric.buildActivity(W3PubQRCodesActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("IT Service", ((TextView) qr.findViewById(R.id.pub_qr_codes_card_name)).getText().toString());
        final ImageView code = (ImageView) qr.findViewById(R.id.pub_qr_codes_img);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both parts must hold: a drawable alone would not show that the picture came from
                // the platform, so the platform's log is read again on each poll for the image
                // request.
                return code.getDrawable() instanceof BitmapDrawable
                        && new String(Files.readAllBytes(Paths.get("run/platform.log"))).contains("/platform/image?key=qr-HX0001&size=400");
            }
        });
    }
}
