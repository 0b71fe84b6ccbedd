/*
 * Stand-in for the host framework: registers observers of an entity class. The tables live in the
 * module's database, whose IMDbManager announces changes through IMObserverControll (on the main
 * thread), so registration goes there.
 */
package com.huawei.w3.mobile.core.datastorage.database.observe;

import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;

public class MPObserveControll {

    private static final MPObserveControll INSTANCE = new MPObserveControll();

    public static MPObserveControll getInstance() {
        return INSTANCE;
    }

    public void registerDataSetObserver(Class<?> entityClass, MPDataSetObserver observer) {
        IMObserverControll.getInstance().registerObserver(entityClass, observer);
    }

    public void unregisterDataSetObserver(Class<?> entityClass, MPDataSetObserver observer) {
        IMObserverControll.getInstance().unRegisterObserver(entityClass, observer);
    }
}
