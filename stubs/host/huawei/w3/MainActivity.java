/*
 * Stand-in for the host app's main activity (huawei.w3.MainActivity, started by that name from
 * Notifier and MsgHandler): the launcher screen, a title and the tab bar under which the module's
 * tab fragments are shown.
 */
package huawei.w3;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends FragmentActivity {

    private static final String[] TAB_TITLES = {"Chat", "Contacts"};

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        titleView.setText(getApplicationInfo().loadLabel(getPackageManager()));
        root.addView(titleView);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.tabcontent);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout tabs = new LinearLayout(this);
        for (String title : TAB_TITLES) {
            TextView tab = new TextView(this);
            tab.setText(title);
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        setContentView(root);
    }

    /** What the screen shows, one line per element, for the start command. */
    public String describe() {
        StringBuilder sb = new StringBuilder("title: ").append(titleView.getText()).append('\n');
        for (String title : TAB_TITLES) {
            sb.append("tab: ").append(title).append('\n');
        }
        return sb.toString();
    }
}
