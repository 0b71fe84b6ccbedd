/*
 * Stand-in for the host app's main activity (huawei.w3.MainActivity, started by that name from
 * Notifier and MsgHandler with the extra TAB_INDEX): the launcher screen. As the host does, it shows
 * the bundle's tab fragments (by class name), hands them their tab index and this activity, shows
 * each tab's red point, passes the back key to the tab on screen, and tells a tab tapped again.
 * The user is the one of the settings (Commons.getUserName).
 */
package huawei.w3;

import java.util.ArrayList;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.w3.mobile.core.autotab.AutoTabAction;
import com.huawei.w3.mobile.core.autotab.AutoTabFragment;
import com.huawei.w3.mobile.core.autotab.AutoTabUtils;
import com.huawei.w3.osgi.BundleTile;

/**
 * Builds its screen in code: a content frame above a row of text tabs, with one fragment per TABS
 * row created by reflection and added in one transaction. select then shows one tab and hides the
 * rest. Red-point counts start from AutoTabUtils.getRedPoint and are then updated by
 * redPointReceiver, which is registered both locally and on the activity context and unregistered
 * in onDestroy. showTab rebuilds a tab's text from current and redPoints, so select sets current
 * before redrawing.
 */
public class MainActivity extends FragmentActivity {

    /** The host's tab table: title, fragment class, tab index (the module sends the chat tab's red point as 2). */
    private static final String[][] TABS = {
        {"Chat", "com.huawei.it.w3m.im.chat.fragment.ChatListFragment", "2"},
        {"Contacts", "com.huawei.it.w3m.im.contact.fragment.ContactFragment", "3"}};

    /** The module's own red-point broadcast (extras className, count, visiable). */
    private static final String ACTION_TAB_HIT = "com.huawei.w3.mobile.core.autotab.hit";

    private final List<Fragment> fragments = new ArrayList<Fragment>();

    private final List<TextView> tabViews = new ArrayList<TextView>();

    private final int[] redPoints = new int[TABS.length];

    private int current = -1;

    private final BroadcastReceiver redPointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra(AutoTabUtils.EXTRA_CLASS_NAME);
            int index = intent.getIntExtra(AutoTabUtils.EXTRA_INDEX, -1);
            int count = intent.getIntExtra(AutoTabUtils.EXTRA_COUNT, 0);
            // A hit broadcast whose visiable extra is false clears the count instead of setting
            // it; a missing extra counts as visible.
            if (ACTION_TAB_HIT.equals(intent.getAction()) && !intent.getBooleanExtra("visiable", true)) {
                count = 0;
            }
            for (int i = 0; i < TABS.length; i++) {
                // A tab matches on its index text or when the name is the tail of its fragment
                // class, so index -1 (no extra) can match only by name.
                if (String.valueOf(index).equals(TABS[i][2])
                        || (name != null && TABS[i][1].endsWith("." + name))) {
                    redPoints[i] = count;
                    showTab(i);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.tabcontent);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout tabBar = new LinearLayout(this);
        root.addView(tabBar);
        setContentView(root);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            final int tab = i;
            Fragment fragment;
            try {
                fragment = (Fragment) Class.forName(TABS[i][1]).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("bundle tab " + TABS[i][1], e);
            }
            if (fragment instanceof BundleTile) {
                ((BundleTile) fragment).setBundleActivity(this);
            }
            if (fragment instanceof AutoTabFragment) {
                ((AutoTabFragment) fragment).initAutoTab(Integer.parseInt(TABS[i][2]));
            }
            fragments.add(fragment);
            transaction.add(content.getId(), fragment, TABS[i][1]);
            TextView tabView = new TextView(this);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(tab);
                }
            });
            tabViews.add(tabView);
            tabBar.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            redPoints[i] = AutoTabUtils.getRedPoint(Integer.parseInt(TABS[i][2]));
        }
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(redPointReceiver,
                new IntentFilter(AutoTabUtils.ACTION_RED_POINT));
        registerReceiver(redPointReceiver, new IntentFilter(ACTION_TAB_HIT));
        select(tabOf(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        select(tabOf(intent));
    }

    private int tabOf(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra("TAB_INDEX");
        for (int i = 0; name != null && i < TABS.length; i++) {
            if (TABS[i][1].endsWith("." + name)) {
                return i;
            }
        }
        // An unknown or missing TAB_INDEX keeps the tab now on screen, or gives the first tab
        // before any has been selected.
        return current < 0 ? 0 : current;
    }

    /** Shows a tab; a tab tapped while on screen is told so. */
    public void select(int tab) {
        if (tab == current && fragments.get(tab) instanceof AutoTabAction) {
            ((AutoTabAction) fragments.get(tab)).onAutoTabClick();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == tab) {
                transaction.show(fragments.get(i));
            } else {
                transaction.hide(fragments.get(i));
            }
        }
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        current = tab;
        for (int i = 0; i < TABS.length; i++) {
            showTab(i);
        }
    }

    private void showTab(int i) {
        tabViews.get(i).setText((i == current ? "[" + TABS[i][0] + "]" : TABS[i][0])
                + (redPoints[i] > 0 ? " (" + redPoints[i] + ")" : ""));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = current < 0 ? null : fragments.get(current);
        try {
            if (fragment != null && (Boolean) fragment.getClass()
                    .getMethod("onKeyDown", int.class, KeyEvent.class).invoke(fragment, keyCode, event)) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            // the tab does not take keys
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(redPointReceiver);
        unregisterReceiver(redPointReceiver);
        super.onDestroy();
    }

    public Fragment getTab(int tab) {
        return fragments.get(tab);
    }

    /** What the screen shows: the tab bar with red points, then each tab's texts and list rows. */
    public String describe() {
        StringBuilder sb = new StringBuilder("tabs:");
        for (TextView tabView : tabViews) {
            sb.append("  ").append(tabView.getText());
        }
        sb.append('\n');
        for (int i = 0; i < fragments.size(); i++) {
            sb.append("== tab ").append(TABS[i][0]).append(i == current ? " (shown)" : "").append('\n');
            View view = fragments.get(i).getView();
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    describe(((ViewGroup) view).getChildAt(c), sb, "  ");
                }
            }
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            sb.append(indent).append("list, ").append(count).append(" rows\n");
            for (int i = 0; i < count; i++) {
                sb.append(indent).append("  - ").append(texts(adapter.getView(i, null, list)).trim()).append('\n');
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                sb.append(indent).append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                describe(((ViewGroup) view).getChildAt(c), sb, indent);
            }
        }
    }

    /** The texts a view shows (a list row, say), " | " after each. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                texts(((ViewGroup) view).getChildAt(c), row);
            }
        }
    }
}
