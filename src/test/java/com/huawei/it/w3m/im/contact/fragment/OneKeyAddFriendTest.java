package com.huawei.it.w3m.im.contact.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactType;

import huawei.w3.MainActivity;

/** Job 46: the "+" popup adds the department colleagues who are not yet friends, in one go. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyAddFriendTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void departmentColleaguesBecomeFriends() throws Exception {
        final MainActivity main = Launch.launch();
        main.select(1);
        final View tab = main.getTab(1).getView();
        tab.findViewById(R.id.w3_right_button).performClick();
        View popup = org.robolectric.Shadows.shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.add_department_friend).performClick();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return main.describe().contains("Li Si");
            }
        });
        assertEquals(main.getString(R.string.w3_success), ShadowToast.getTextOfLatestToast());
        assertTrue(ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, "l00100002"));
    }
}
