package com.huawei.it.w3m.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import huawei.w3.MainActivity;

/** What a screen shows: its visible texts in layout order, one a line, and each list's rows (one line a row); a list's rows alone. */
public final class Screen {

    private Screen() {
    }

    public static String of(Activity activity) {
        return of(activity.getWindow().getDecorView());
    }

    /** Waits (Services.waitFor, 30 s at most) until the screen shows the text; returns the activity. */
    public static <A extends Activity> A waitShows(final A activity, final String text) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return of(activity).contains(text);
            }
        });
        return activity;
    }

    /** Waits (Services.waitFor, 20 s at most) until the latest toast shows the text. */
    public static void waitToast(final String text) throws Exception {
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Taps the button (a title bar's menu button, say), then the item of the menu that pops up. */
    public static void menu(View button, int item) {
        button.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** The texts the rows of a list show (header rows left out), one line a row (MainActivity.texts of each). */
    public static String rows(ListView list) {
        ListAdapter rows = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            sb.append(MainActivity.texts(rows.getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** A finger scrolls the list to its top and pulls it down. */
    public static void pullDown(ListView list) {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 600, 0));
        // the list lays the stretched header out before the finger lifts
        shadowOf(Looper.getMainLooper()).idle();
        list.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    public static String of(View view) {
        StringBuilder sb = new StringBuilder();
        add(view, sb);
        return sb.toString();
    }

    private static void add(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                add(adapter.getView(i, null, (ViewGroup) view), row);
                sb.append("- ").append(row.toString().trim().replace('\n', '|')).append('\n');
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                add(((ViewGroup) view).getChildAt(c), sb);
            }
        }
    }
}
