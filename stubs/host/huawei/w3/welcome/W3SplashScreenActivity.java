/*
 * Stand-in for the host's splash screen huawei.w3.welcome.W3SplashScreenActivity. A service number's desktop
 * shortcut (PubsubPopupWindow) starts it with the extra "uri", a bundle resource such as
 * activity://com.huawei.it.w3m.im/pubsubActivity?pubsubId=<id>: it opens that resource (AppManager2.openResource)
 * and closes; without a resource it opens the host's main screen.
 */
package huawei.w3.welcome;

import java.net.URI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.w3.appmanager.AppManager2;

import huawei.w3.MainActivity;

public class W3SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra("uri");
        if (TextUtils.isEmpty(uri)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            AppManager2.openResource(URI.create(uri));
        }
        finish();
    }
}
