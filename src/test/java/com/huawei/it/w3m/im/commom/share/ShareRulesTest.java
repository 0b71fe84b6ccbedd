/*
 * Checks how shares are processed. Categories 1 to 3 each map to their own processor class, and
 * category 4 is refused with an exception. MessageShare.validate refuses a share with a null type
 * or empty content, and accepts an image share only when the doc id is in the additional field.
 */
package com.huawei.it.w3m.im.commom.share;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.commom.entity.ShareEntity;

/** The category picks the processor, and a message share needs a type, content and an image's doc id. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    @Test
    public void categoryPicksTheProcessor() {
        // Categories 1, 2 and 3 give a message share, an email share and a subscription-entity
        // email share, in that order.
        assertTrue(ShareProcesserFactory.getShareProcesser(1) instanceof MessageShare);
        assertTrue(ShareProcesserFactory.getShareProcesser(2) instanceof EmailShare);
        assertTrue(ShareProcesserFactory.getShareProcesser(3) instanceof PubsubEntityEmailShare);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownCategoryIsRefused() {
        // Any category outside those three throws IllegalArgumentException and returns no
        // processor.
        ShareProcesserFactory.getShareProcesser(4);
    }

    @Test
    public void messageShareNeedsTypeContentAndImageDocId() {
        MessageShare share = new MessageShare();
        // A null type or empty content fails, and plain text needs neither a doc id nor any other
        // extra.
        assertFalse(share.validate(entity(null, "hello", null)));
        assertFalse(share.validate(entity("text/plain", "", null)));
        assertTrue(share.validate(entity("text/plain", "hello", null)));
        // An image share with content but no doc id fails; adding the id in additional passes.
        assertFalse(share.validate(entity("file/image", "{}", null)));
        assertTrue(share.validate(entity("file/image", "{}", "DOC0001")));
    }

    private static ShareEntity entity(String type, String content, String additional) {
        ShareEntity data = new ShareEntity();
        data.type = type;
        data.content = content;
        data.additional = additional;
        return data;
    }
}
