/*
 * Stand-in for the host framework: an observer of the rows of one entity class. It is also an
 * observer of the module's own table-change registry (IMObserverControll), which is where changes
 * to the module's tables are announced.
 */
package com.huawei.w3.mobile.core.datastorage.database.observe;

import android.database.DataSetObserver;

import com.huawei.it.w3m.im.commom.db.core.IMDbObserver;

public abstract class MPDataSetObserver extends DataSetObserver implements IMDbObserver {
}
