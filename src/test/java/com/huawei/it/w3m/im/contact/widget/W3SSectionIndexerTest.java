/*
 * Checks W3SSectionIndexer with the titles " A", null, "C", "D" and the counts 3, 0, 2, 4. Rows
 * 0–2 fall in A, section 1 is empty, rows 3–4 fall in C and rows 5–8 in D, so there are 9 rows.
 */
package com.huawei.it.w3m.im.contact.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The letter sections of the contact lists: rows map to their section, empty sections are skipped. */
@RunWith(RobolectricTestRunner.class)
public class W3SSectionIndexerTest {

    @Test
    public void rowsMapToTheSectionThatHoldsThem() {
        W3SSectionIndexer indexer = new W3SSectionIndexer(new String[] {" A", null, "C", "D"});
        indexer.setCounts(new int[] {3, 0, 2, 4});

        // Titles come back trimmed, and a null title becomes an empty string.
        assertArrayEquals(new Object[] {"A", "", "C", "D"}, indexer.getSections());
        // Section 2 starts at row 3, because 3 + 0 rows come before it.
        assertEquals(3, indexer.getPositionForSection(2));
        assertEquals(0, indexer.getSectionForPosition(2));
        // Row 3 maps to section 2, so the empty section 1 is skipped. Row 8 is the last row of D.
        assertEquals(2, indexer.getSectionForPosition(3));
        assertEquals(3, indexer.getSectionForPosition(8));
        // Row 9 is past the 9 rows and section 4 is past the 4 sections; both give -1.
        assertEquals(-1, indexer.getSectionForPosition(9));
        assertEquals(-1, indexer.getPositionForSection(4));
    }
}
