package com.huawei.it.w3m.im.contact.widget;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * 分组索引计算类
 *
 */
public class W3SSectionIndexer implements SectionIndexer {

    /**
     * 标志位
     */
    private boolean isVisible = true;

    /**
     * 分组内容
     */
    private String[] mSections;

    /**
     * 分组索引首次出现位置
     */
    private int[] mPositions;

    /**
     * 总数
     */
    private int mCount;

    /**
     * [构造简要说明]
     *
     * @param sections 索引的字符次序
     */
    public W3SSectionIndexer(String[] sections) {
        if (sections == null) {
            throw new NullPointerException();
        }

        mSections = sections;
        // Positions start at zero and mCount at 0, so until setCounts runs every section maps to
        // position 0 and every position lookup returns -1.
        mPositions = new int[mSections.length];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPositionForSection(int section) {
        if (section < 0 || section >= mSections.length) {
            return -1;
        }

        return mPositions[section];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= mCount) {
            return -1;
        }

        // binarySearch needs mPositions in ascending order, which holds because setCounts fills it
        // with running totals of non-negative counts.
        int index = Arrays.binarySearch(mPositions, position);

        /*
         * Consider this example: section positions are 0, 3, 5; the supplied
         * position is 4. The section corresponding to position 4 starts at
         * position 3, so the expected return value is 1. Binary search will not
         * find 4 in the array and thus will return -insertPosition-1, i.e. -3.
         * To get from that number to the expected value of 1 we need to negate
         * and subtract 2.
         */
        return index >= 0 ? findFirstIndex(index) : -index - 2;
    }

    /**
     * 返回与给定分组起始位置相同的最后一个分组索引
     *
     * @param index 二分查找得到的分组索引
     * @return 起始位置相同的最后一个分组索引
     */
    private int findFirstIndex(int index) {
        // Empty sections share a start with the next section. For positions 0, 3, 3, 5, a search
        // for 3 may land on index 1, and this walk moves on to index 2, the section that actually
        // holds row 3.
        for (int i = index + 1; i < mPositions.length; i++) {
            if (mPositions[i] == mPositions[index]) {
                index = i;
            } else if (mPositions[i] != mPositions[index]) {
                return index;
            }
        }

        return index;
    }

    /**
     * <br>功能简述:设置分组
     *
     * @param counts int[]每个分组包含的条目数
     */
    public void setCounts(int[] counts) {
        if (counts == null) {
            throw new NullPointerException();
        }
        if (mSections.length != counts.length) {
            throw new IllegalArgumentException(
                    "The sections and counts arrays must have the same length");
        }

        int position = 0;

        for (int i = 0; i < counts.length; i++) {
            // The constructor keeps the caller's array, so the trimming and the null-to-empty swap
            // also show up in that array and in getSections.
            if (mSections[i] == null) {
                mSections[i] = "";
            } else {
                mSections[i] = mSections[i].trim();
            }

            // Running total: counts 3, 2, 4 give positions 0, 3, 5 and mCount 9.
            mPositions[i] = position;
            position += counts[i];
        }

        mCount = position;
    }

    /**
     * <br>功能简述:setSectionVisible
     *
     * @param b boolean
     */
    public void setSectionVisible(boolean b) {
        isVisible = b;
    }

    /**
     * <br>功能简述:getSectionVisible
     *
     */
    public boolean getSectionVisible() {
        return isVisible;
    }
}
