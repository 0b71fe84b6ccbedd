/*
 * Part of the stand-ins for the host framework's MPUploadManager and MPDownloadManager (no host class of its own):
 * what one task of either does around its own HTTP work. The work runs on a worker thread; the observers registered
 * for the task hear its events on the main thread, and one registered after it ended hears how it ended. A failure
 * (the store's HTTP status, or -1 when the transfer itself failed) is logged, kept for the observers and ends it.
 */
package com.huawei.w3.mobile.core.edm.prepare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class Transfer<O> implements Runnable {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final int id;

    private final String tag;

    /** The token URL of the transfer (Prepare.getToken). */
    protected final String tokenUrl;

    private final List<O> observers = new ArrayList<O>();

    /** Set on the main thread once the last event went out. */
    private boolean ended;

    protected int errorCode;

    protected String errorMessage;

    /** An event told to one observer. */
    protected interface Event<O> {
        void tell(O observer);
    }

    protected Transfer(String tag, int id, String tokenUrl) {
        this.tag = tag;
        this.id = id;
        this.tokenUrl = tokenUrl;
    }

    /** The work, on the worker thread; it ends the task with post(true, null) unless it throws. */
    protected abstract void transfer() throws IOException;

    /** What is transferred, for the log: "upload of <file>". */
    protected abstract String what();

    /** Ends the task after a failure (errorCode and errorMessage set). */
    protected abstract void failed();

    /** Tells the observer how the task ended. */
    protected abstract void tellEnd(O observer);

    @Override
    public void run() {
        try {
            transfer();
        } catch (Prepare.StatusException e) {
            fail(e.status, e.getMessage());
        } catch (IOException e) {
            fail(-1, String.valueOf(e));
        } catch (RuntimeException e) {
            fail(-1, String.valueOf(e));
        }
    }

    private void fail(int code, String message) {
        Log.w(tag, what() + " failed: " + code + " " + message);
        errorCode = code;
        errorMessage = message;
        failed();
    }

    /** Adds an observer; one added after the task ended hears how it ended. */
    public void observe(final O observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            if (!ended) {
                observers.add(observer);
                return;
            }
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                tellEnd(observer);
            }
        });
    }

    /** Tells the observers on the main thread the event, or, when end, how the task ended (the last event). */
    protected void post(final boolean end, final Event<O> event) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                List<O> targets;
                synchronized (observers) {
                    targets = new ArrayList<O>(observers);
                    if (end) {
                        ended = true;
                        observers.clear();
                    }
                }
                for (O observer : targets) {
                    if (end) {
                        tellEnd(observer);
                    } else {
                        event.tell(observer);
                    }
                }
            }
        });
    }
}
