/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.download.MPDownloadManager: downloads documents of
 * the EDM document store (the platform stand-in, routes in Prepare) into local files over HttpURLConnection, on
 * worker threads, with pause and resume (HTTP Range). start() returns a task id; the observers registered for it
 * hear onStart / onProgress / onPause / onSuccess / onFailed on the main thread. The records are kept by
 * MPDownloadDBHelper. Task ids are unique in the process, whichever manager object started them.
 */
package com.huawei.w3.mobile.core.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;

import com.huawei.w3.mobile.core.download.observe.MPDownloadObserver;
import com.huawei.w3.mobile.core.edm.download.MPEDMDownloadParams;
import com.huawei.w3.mobile.core.edm.prepare.Prepare;
import com.huawei.w3.mobile.core.edm.prepare.Transfer;

public class MPDownloadManager {

    private static final String TAG = "MPDownloadManager";

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /** Every task of the process by id; the running ones also by document id. */
    private static final Map<Integer, Task> TASKS = new HashMap<Integer, Task>();

    private static final Map<String, Task> RUNNING = new HashMap<String, Task>();

    private static int lastTaskId;

    private final MPDownloadDBHelper dbHelper;

    public MPDownloadManager(Context context) {
        dbHelper = new MPDownloadDBHelper(context);
    }

    /**
     * The record of an earlier download of what params name, from which start() resumes; none here (a fresh
     * download), subclasses look it up.
     */
    public Downloader getLocalDownloader(DownloadParams downloadParams) {
        return null;
    }

    /** The record of the document: the live one while a task runs it, else the stored one, or null. */
    public Downloader getDownloadByDocId(String docId) {
        synchronized (TASKS) {
            Task running = RUNNING.get(docId);
            if (running != null) {
                return running.downloader;
            }
        }
        Downloader stored = dbHelper.getDownloader(docId);
        if (stored != null && stored.getDownloadStatus() == Downloader.STATUS_DOWNLOADING) {
            // no task of this process runs it (the process that did ended): it can only be resumed
            stored.setDownloadStatus(Downloader.STATUS_PAUSED);
        }
        return stored;
    }

    /** Queues the download and returns its task id; a document already downloading to the same file keeps its task. */
    public int start(DownloadParams downloadParams) {
        MPEDMDownloadParams params = (MPEDMDownloadParams) downloadParams;
        Downloader downloader = new Downloader(params.getDocId(), params.getSavePath());
        Downloader local = getLocalDownloader(downloadParams);
        if (local != null && local.getDownloadStatus() != Downloader.STATUS_FINISHED
                && params.getSavePath() != null && params.getSavePath().equals(local.getSavePath())) {
            downloader.setCompleteSize(local.getCompleteSize());
            downloader.setFileSize(local.getFileSize());
        }
        Task task;
        synchronized (TASKS) {
            Task running = RUNNING.get(params.getDocId());
            if (running != null && !running.pauseRequested && running.downloader.getSavePath() != null
                    && running.downloader.getSavePath().equals(params.getSavePath())) {
                return running.id;
            }
            task = new Task(++lastTaskId, downloader, params.getRequetsTokenUrl());
            TASKS.put(task.id, task);
            if (params.getDocId() != null) {
                RUNNING.put(params.getDocId(), task);
            }
        }
        downloader.setDownloadStatus(Downloader.STATUS_DOWNLOADING);
        dbHelper.updateDownloader(downloader);
        EXECUTOR.execute(task);
        return task.id;
    }

    /** Stops the task after the bytes in flight; its record becomes paused and start() resumes it later. */
    public void pause(int taskId) {
        synchronized (TASKS) {
            Task task = TASKS.get(taskId);
            if (task != null) {
                task.pauseRequested = true;
            }
        }
    }

    /** Adds an observer to the task; one registered after the task ended hears how it ended. */
    public void registerDataSetObserver(int taskId, MPDownloadObserver observer) {
        Task task;
        synchronized (TASKS) {
            task = TASKS.get(taskId);
        }
        if (task != null) {
            task.observe(observer);
        }
    }

    private static final int PAUSE = 2;

    private static final int SUCCESS = 3;

    private static final int FAILED = 4;

    private class Task extends Transfer<MPDownloadObserver> {

        final Downloader downloader;

        volatile boolean pauseRequested;

        int endEvent;

        Task(int id, Downloader downloader, String tokenUrl) {
            super(TAG, id, tokenUrl);
            this.downloader = downloader;
        }

        @Override
        protected void transfer() throws IOException {
            post(false, new Event<MPDownloadObserver>() {
                public void tell(MPDownloadObserver observer) {
                    observer.onStart(downloader);
                }
            });
            if (download()) {
                downloader.setDownloadStatus(Downloader.STATUS_FINISHED);
                finish(SUCCESS);
            } else {
                downloader.setDownloadStatus(Downloader.STATUS_PAUSED);
                finish(PAUSE);
            }
        }

        /** True when the whole document is in the file, false when paused. */
        private boolean download() throws IOException {
            if (downloader.getDocId() == null || downloader.getSavePath() == null) {
                throw new IOException("no document id or save path");
            }
            File file = new File(downloader.getSavePath());
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            boolean retried = false;
            while (true) {
                long from = file.exists() ? Math.min(file.length(), downloader.getCompleteSize()) : 0;
                HttpURLConnection conn = Prepare.openConnection(
                        Prepare.downloadUrl(Prepare.getToken(tokenUrl), downloader.getDocId(), null));
                try {
                    if (from > 0) {
                        conn.setRequestProperty("Range", "bytes=" + from + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED && !retried) {
                        Prepare.dropToken(tokenUrl);
                        retried = true;
                        continue;
                    }
                    if (code == 416 && from > 0) {
                        // the file already holds the whole document
                        downloader.setCompleteSize(from);
                        downloader.setFileSize(from);
                        return true;
                    }
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new Prepare.StatusException(code, "download of " + downloader.getDocId() + " answered " + code);
                    }
                    long total;
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        String range = conn.getHeaderField("Content-Range");
                        total = range == null ? -1 : Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                    } else {
                        from = 0;
                        String length = conn.getHeaderField("Content-Length");
                        total = length == null ? -1 : Long.parseLong(length.trim());
                    }
                    downloader.setCompleteSize(from);
                    downloader.setFileSize(total);
                    return copy(conn.getInputStream(), file, from, total);
                } finally {
                    conn.disconnect();
                }
            }
        }

        private boolean copy(InputStream in, File file, long from, long total) throws IOException {
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                out.setLength(from);
                out.seek(from);
                byte[] buf = new byte[8192];
                long done = from;
                int lastPercent = -1;
                int n;
                while (!pauseRequested && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    downloader.setCompleteSize(done);
                    int percent = total > 0 ? (int) (done * 100L / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        dbHelper.updateDownloader(downloader);
                        final int received = percent;
                        post(false, new Event<MPDownloadObserver>() {
                            public void tell(MPDownloadObserver observer) {
                                observer.onProgress(downloader, received);
                            }
                        });
                    }
                }
                if (pauseRequested) {
                    return false;
                }
                if (total >= 0 && done != total) {
                    throw new IOException("document ended after " + done + " of " + total + " bytes");
                }
                downloader.setFileSize(done);
                return true;
            } finally {
                out.close();
                in.close();
            }
        }

        @Override
        protected String what() {
            return "download of " + downloader.getDocId();
        }

        @Override
        protected void failed() {
            downloader.setDownloadStatus(Downloader.STATUS_FAILED);
            finish(FAILED);
        }

        private void finish(int event) {
            dbHelper.updateDownloader(downloader);
            synchronized (TASKS) {
                if (RUNNING.get(downloader.getDocId()) == this) {
                    RUNNING.remove(downloader.getDocId());
                }
            }
            endEvent = event;
            post(true, null);
        }

        @Override
        protected void tellEnd(MPDownloadObserver observer) {
            if (endEvent == PAUSE) {
                observer.onPause(downloader);
            } else if (endEvent == SUCCESS) {
                observer.onSuccess(downloader);
            } else {
                observer.onFailed(downloader, errorCode, errorMessage);
            }
        }
    }
}
