/*
 * Keeps one shared registry of observers keyed by entity class and tells them, on the main thread,
 * that data for that class changed. notifyChange posts a delayed task for the class. A second call
 * within 100 ms cancels the pending task, so a burst of changes yields one round of callbacks.
 * observerMap is locked both by registration and by the posted tasks, while tasks is locked only
 * inside notifyChange.
 */
package com.huawei.it.w3m.im.commom.db.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMObserverControll {

    private static final IMObserverControll instance = new IMObserverControll();

    public static IMObserverControll getInstance() {
        return instance;
    }

    private final Map<Class<?>, IMObserverControll.NotifyRunnable> tasks = new HashMap<>();

    private final Map<Class<?>, List<IMDbObserver>> observerMap = new HashMap<>();

    /**
     * Bound to the main looper, so every observer callback runs on the UI thread whatever thread
     * calls notifyChange.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private IMObserverControll() {

    }

    public void registerObserver(Class<?> c, IMDbObserver observer) {
        if (null != c && null != observer) {
            synchronized(observerMap) {
                List<IMDbObserver> list = observerMap.get(c);
                if (null == list) {
                    list = new ArrayList<>();
                    list.add(observer);
                    observerMap.put(c, list);
                } else {
                    // Duplicates are ignored, so an observer is called at most once per
                    // notification for a class.
                    if (!list.contains(observer)) {
                        list.add(observer);
                    }
                }
            }
        }
    }

    public void unRegisterObserver(Class<?> c, IMDbObserver observer) {
        if (null != c && null != observer) {
            synchronized(observerMap) {
                List<IMDbObserver> list = observerMap.get(c);
                if (null != list) {
                    list.remove(observer);
                }
            }
        }
    }

    public void notifyChange(Class<?> c) {
        if (null != c) {
            NotifyRunnable task;
            synchronized(tasks) {
                task = tasks.get(c);
                // a newer change within 100 ms supersedes the pending notification
                if (null != task) {
                    // Example: calls at t=0 and t=50 cancel the first task and only the second
                    // fires, at t=150; calls at t=0 and t=120 cancel nothing, since the first was
                    // already due at t=100.
                    if (System.currentTimeMillis() - task.time < 100) {
                        task.cancel = true;
                    }
                }
                task = new NotifyRunnable(c, observerMap);
                tasks.put(c, task);
            }
            mHandler.postDelayed(task, 100);
        }
    }

    private class NotifyRunnable implements Runnable {
        public long time = System.currentTimeMillis();
        public boolean cancel = false;
        private final Class<?> c;;
        private final Map<Class<?>, List<IMDbObserver>> map;
        NotifyRunnable(Class<?> pC, Map<Class<?>, List<IMDbObserver>> pMap) {
            c = pC;
            this.map = pMap;
        }
        @Override
        public void run() {
            if (!cancel) {
                synchronized(map) {
                    List<IMDbObserver> list = map.get(c);
                    if (null != list) {
                        // Iterating a copy lets an observer register or unregister from onChanged
                        // on this thread (the lock is reentrant) without breaking the loop.
                        for (IMDbObserver observer : new ArrayList<>(list)) {
                            observer.onChanged();
                        }
                    }
                }
            }
        }
    }

}
