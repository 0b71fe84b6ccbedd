/*
 * Stand-in for the favourites bundle's huawei.w3.localapp.collections.CollectionsManager: stores favourites of the
 * logged-in user (CollectionDBManager) off the main thread and tells the caller on the main thread.
 */
package huawei.w3.localapp.collections;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.w3.mobile.core.utility.Commons;

/**
 * Each addCollection runs on its own new thread; an insert's RuntimeException is logged and
 * reported as false to the callback, if there is one, on the main thread.
 */
public class CollectionsManager {

    private static CollectionsManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());

    private CollectionDBManager db;

    public static synchronized CollectionsManager getInstance() {
        if (instance == null) {
            instance = new CollectionsManager();
        }
        return instance;
    }

    public void addCollection(final CollectionInfo info, final CollectionDBManager.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean stored = false;
                try {
                    stored = db().insert(Commons.getUserName(), info);
                } catch (RuntimeException e) {
                    Log.e("CollectionsManager", "favourite not stored", e);
                }
                final boolean result = stored;
                if (callback != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }, "add-collection").start();
    }

    private synchronized CollectionDBManager db() {
        if (db == null) {
            db = new CollectionDBManager(Commons.getApplicationContext());
        }
        return db;
    }
}
