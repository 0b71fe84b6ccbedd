/*
 * Runs doInBackground on a shared pool of three threads and hands results to onPostExecute, and
 * progress to onProgressUpdate, on the main thread through one static handler. Each instance
 * tracks its in-flight tasks in runningTask, keyed by params. When enabled, the instance keeps the
 * last five non-null results in an LRU cache. With interruption enabled, each new execute marks
 * the instance's other running tasks Interrupted, so their results are not delivered. Both options
 * are read at execute time.
 */
package com.huawei.it.w3m.im.commom.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class DBAsyncTask<Params, Progress, Result> {

    private static final int                 MESSAGE_POST_RESULT  = 0x1;
    private static final int                 MESSAGE_POST_PROGRESS = 0x2;
    private static String                    TAG                  = "DBAsyncTask";
    /**
     * Bound to the main looper, so result and progress callbacks run on the UI thread whichever
     * pool thread posts them.
     */
    private static Handler                   mHandler             = new InternalHandler(Looper.getMainLooper());
    /**
     * Three threads; further tasks wait in the queue.
     */
    private static BlockingQueue<Runnable>   workQueue            = new LinkedBlockingQueue<Runnable>();
    /**
     * Shared by every subclass. With three fixed threads and an unbounded queue, extra tasks wait
     * in the queue instead of being rejected while the pool runs.
     */
    public static ThreadPoolExecutor         threadPoolExecutor   = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS,
                                                                          workQueue,
                                                                          new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Keyed by params, so an execute with equal params replaces the earlier task's entry.
     */
    private Map<Params, Task<Params>>        runningTask          = Collections
                                                                          .synchronizedMap(new HashMap<Params, Task<Params>>());
    private boolean                          needCache            = false;
    private boolean                          needInterruptedTask  = false;
    private LruCache<Params, Result>         mCache               = new LruCache<Params, Result>(5);     //memory cache

    public void execute(final Params params) {
        if (needCache) {
            //query from cache -- no sql.
            Result mResult = mCache.get(params);
            // A cache hit calls onPostExecute on the calling thread and skips onPreExecute and the
            // pool.
            if (mResult != null) {
                Log.i(TAG, "get from memory cache .....");
                onPostExecute(mResult);
                return;
            }
        }
        if (needInterruptedTask) {
            // If a task for equal params is still registered, no new task is queued. That task is
            // set back to Running if it was interrupted, and every other task is interrupted;
            // onPreExecute is not called on this path.
            Task<Params> mTask = runningTask.get(params);
            if (mTask != null) {    //if same to previous query task, return immediately
                if (mTask.mStatus == Status.Interrupted) {   //maybe this task will restart query
                    mTask.mStatus = Status.Running;
                }
                interruptedOthers(mTask);
                return;
            }
        }

        Task<Params> mTask = new Task<Params>() {
            @Override
            public void run() {
                // A task interrupted while still queued only removes itself from runningTask;
                // doInBackground never runs and nothing is posted.
                if (mStatus != Status.Interrupted) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    mStatus = Status.Running;
                    mParams = params;

                    Result mResult = doInBackground(mParams);

                    postResult(this, mResult);
                } else {
                    runningTask.remove(params);
                }
            }
        };

        // Runs on the caller's thread before the task is registered and queued.
        onPreExecute();
        runningTask.put(params, mTask);
        if (needInterruptedTask) {
            interruptedOthers(mTask);
        }
        threadPoolExecutor.execute(mTask);
    }

    protected abstract Result doInBackground(Params params);


    private void interruptedOthers(Task<Params> task) {
        for (Map.Entry<Params, Task<Params>> me : runningTask.entrySet()) {
            Task<Params> mValue = me.getValue();
            if (mValue != task) {     //interrupt other task.
                mValue.mStatus = Status.Interrupted;
            }
        }
    }

    private void postResult(Task<Params> task, Result result) {
        // Results are cached even for interrupted tasks, so a later execute with the same params
        // can be served from the cache.
        if (needCache && result != null) {    //put in cache.
            mCache.put(task.mParams, result);
        }
        runningTask.remove(task.mParams);    //this task done, remove from running map.

        // Only tasks not marked Interrupted reach the UI.
        if (task.mStatus != Status.Interrupted) {           //valid data, response to ui
            task.mStatus = Status.Finish;
            mHandler.obtainMessage(MESSAGE_POST_RESULT, new MyTaskResult<Result>(this, result)).sendToTarget();
        }
    }

    /**
     * This method can be invoked from {@link #doInBackground}.
     *
     * @param values The progress values to update the UI with.
     */
    protected void publishProgress(Progress values) {
        // Progress is posted with no status check, so interrupted tasks still report progress.
        mHandler.obtainMessage(MESSAGE_POST_PROGRESS, new MyTaskResult<Progress>(this, values)).sendToTarget();
    }

    protected void onPreExecute() {
        //do nothing
    }

    ;

    protected void onPostExecute(Result result) {
        //do nothing
    }

    ;

    protected void onProgressUpdate(Progress values) {
        //do nothing
    }

    ;

    public void setNeedCache(boolean needCache) {
        this.needCache = needCache;
    }

    public void setNeedClearPreviousTask(boolean needInterruptedTask) {
        this.needInterruptedTask = needInterruptedTask;
    }

    /**
     * A task moves Pending, Running, Finish, or to Interrupted when another execute supersedes it.
     */
    enum Status {
        Pending,
        Running,
        Finish,
        Interrupted
    }

    /**
     * Pairs a payload with its task so the one static handler can call back the right instance.
     */
    private static class MyTaskResult<Data> {
        DBAsyncTask myTask;
        Data result;

        MyTaskResult(DBAsyncTask myTask, Data result) {
            this.myTask = myTask;
            this.result = result;
        }
    }

    private abstract static class Task<Params> implements Runnable {
        /**
         * Volatile because the caller's thread writes it while a pool thread reads it.
         */
        volatile Status mStatus = Status.Pending;
        /**
         * Set when run starts; postResult uses it as the map and cache key.
         */
        Params          mParams;
    }

    public static class InternalHandler extends Handler {
        InternalHandler(Looper looper) {
            super(looper);
        }

        @Override
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        public void handleMessage(Message msg) {
            MyTaskResult mTaskResult;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    mTaskResult = (MyTaskResult) msg.obj;
                    mTaskResult.myTask.onPostExecute(mTaskResult.result);
                    break;
                case MESSAGE_POST_PROGRESS:
                    mTaskResult = (MyTaskResult) msg.obj;
                    mTaskResult.myTask.onProgressUpdate(mTaskResult.result);
                    break;
            }
        }
    }

}
