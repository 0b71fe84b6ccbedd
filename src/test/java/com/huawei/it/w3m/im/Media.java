package com.huawei.it.w3m.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The device's media store, another app under Robolectric: Android asks it to scan the file a camera intent
 * names (for apps aimed below API 30), and answers the Uri the camera then writes to: here the file itself.
 */
public class Media extends Provider {

    /** Puts the media store on the device of this test. */
    public static void install() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }
}
