/*
 * Tests saving a news article to favourites. The test opens a timestamped article, picks the
 * collect item from the page's popup menu and waits for the success toast. It then reads the app's
 * collection database directly, checking the row's account, its title (the number's name, not the
 * article title) and its link. menuItem is shared with the share test for finding popup rows.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;

import huawei.w3.MainActivity;

/** The news page's menu "collect" saves the article to the user's favourites. */
@RunWith(RobolectricTestRunner.class)
public class NewsFavouriteTest {

    @Test
    public void collectArticle() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        String title = "Favourite " + System.currentTimeMillis();
        final NewsDetailsActivity news = Pubsubs.openNews(main, title);
        // The right title button opens the popup menu that menuItem searches.
        news.findViewById(R.id.w3_right_button).performClick();
        menuItem(news.getString(R.string.w3s_collect)).performClick();
        Screen.waitToast(news.getString(R.string.w3s_collect_success));
        // Opens the app's own collection database file, so the test checks what was actually
        // stored rather than what the screen shows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("w3_collections.db").getPath(), null, 0);
        // The row is looked up by bookmark_name, which holds the unique article title; the title
        // column must hold the number's name.
        Cursor c = db.rawQuery("select account, title, pc_url from t_collection where bookmark_name = ?", new String[] {title});
        assertTrue(c.moveToFirst());
        assertEquals("z00100001", c.getString(0));
        assertEquals("Company News", c.getString(1));
        // The stored link must start with the gateway's article address for HX0002.
        assertTrue(c.getString(2).startsWith(Pubsubs.gateway() + "/platform/article?nodeId=HX0002"));
        // The cursor and the database are closed so that the next test can reopen the file.
        c.close();
        db.close();
    }

    /** The row titled text of the menu just shown. */
    static View menuItem(String text) {
        // Takes the content of the latest popup window and compares each child's text, assuming
        // every child is a TextView. If no child matches, an AssertionError is thrown.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (text.equals(((TextView) menu.getChildAt(i)).getText().toString())) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + text);
    }
}
