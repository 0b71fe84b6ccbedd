/*
 * Forwards a scan request to a capture activity in another app, copying every extra from the
 * incoming intent.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent captureIntent = new Intent(getIntent());
        int mNeedResult = captureIntent.getIntExtra("needResult", 0);
        // needResult is passed on as isHandleResult. If needResult is absent, the value is 0.
        captureIntent.putExtra("isHandleResult", mNeedResult);
        captureIntent.setClassName("huawei.w3.discover", "huawei.w3.discover.qrcode.ui.CaptureActivity");
        // With 0, the scan is started and this screen closes at once. Any other value keeps this
        // screen open to wait for the result.
        if (mNeedResult == 0) {
            startActivity(captureIntent);
            finish();
        } else {
            startActivityForResult(captureIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reports RESULT_OK whatever resultCode was, and passes the returned data through even
        // when it is null.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
