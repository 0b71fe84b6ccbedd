/*
 * Robolectric test of the multi-picture chooser over a fake media store filled with 101 PNG temp
 * files. The grid first loads a page of 100, and execue brings in the last one. Six taps show that
 * a sixth pick is refused with a toast. The preview screen is then built from the chooser's
 * intent, its send button pressed, and its result handed back to the chooser, which must finish
 * with the same five paths.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Media;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;

/** The chooser shows the device's pictures, takes at most 5, previews them and returns them as "selected". */
@RunWith(RobolectricTestRunner.class)
public class PickPicturesTest {

    @Test
    public void fivePicturesArePickedPreviewedAndReturned() throws Exception {
        Media.install();
        ArrayList<String> files = new ArrayList<String>();
        // 101 is one more than the 100-picture page, so the second load is needed to see the last
        // file.
        for (int i = 0; i < 101; i++) {
            files.add(ChatScreen.picture(File.createTempFile("pick" + i, ".png"), Bitmap.CompressFormat.PNG).getPath());
        }
        Media.PICTURES.addAll(files);
        Intent start = new Intent().putExtra("multiimage", "Chat");
        MultiImageChooserActivity chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, start).setup().get();
        final GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        // Polls for up to 10 s, idling the looper on each try so the grid's loading can finish.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                Services.idle();
                return grid.getAdapter().getCount() == 100;
            }
        });
        // the grid shows a page of 100; scrolled to its end, it shows the rest
        chooser.execue();
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                Services.idle();
                return grid.getAdapter().getCount() == 101;
            }
        });
        // Five taps reach the limit and the sixth brings the max-picture toast; the kept selection
        // is the first five in tap order.
        for (int i = 0; i < 6; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        assertEquals(chooser.getString(R.string.multi_max_picture), ShadowToast.getTextOfLatestToast());

        chooser.findViewById(R.id.btn_play).performClick();
        Intent preview = shadowOf(chooser).getNextStartedActivity();
        assertEquals(files.subList(0, 5), preview.getStringArrayListExtra("selected"));
        MultiPicturePreviewSelect select = Robolectric.buildActivity(MultiPicturePreviewSelect.class, preview).setup().get();
        select.findViewById(R.id.btn_send).performClick();
        // The two screens were built apart, so the preview's result code and intent are passed to
        // the chooser by hand, as the system would on return.
        shadowOf(chooser).receiveResult(preview, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(files.subList(0, 5), shadowOf(chooser).getResultIntent().getStringArrayListExtra("selected"));
    }
}
