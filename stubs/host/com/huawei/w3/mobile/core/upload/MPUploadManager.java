/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.upload.MPUploadManager: puts local files into the EDM
 * document store (the platform stand-in, routes in Prepare) over HttpURLConnection, on worker threads. start()
 * returns a task id; the observers registered for it hear onProgress / onSuccess (Uploader.getDocId() is then the
 * store's id of the document) / onFailed on the main thread.
 */
package com.huawei.w3.mobile.core.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.w3.mobile.core.edm.prepare.Prepare;
import com.huawei.w3.mobile.core.edm.prepare.Transfer;
import com.huawei.w3.mobile.core.edm.upload.MPEDMUploadParams;
import com.huawei.w3.mobile.core.upload.observe.MPUploadObserver;

public class MPUploadManager {

    private static final String TAG = "MPUploadManager";

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private static final Map<Integer, Task> TASKS = new HashMap<Integer, Task>();

    private static int lastTaskId;

    /** Queues the upload and returns its task id. */
    public int start(MPEDMUploadParams params) {
        Task task;
        synchronized (TASKS) {
            task = new Task(++lastTaskId, new Uploader(params.getFilePath(), params.getDocType(), params.getDocName()),
                    params.getRequetsTokenUrl());
            TASKS.put(task.id, task);
        }
        EXECUTOR.execute(task);
        return task.id;
    }

    /** Adds an observer to the task; one registered after the task ended hears how it ended. */
    public void registerDataSetObserver(int taskId, MPUploadObserver observer) {
        Task task;
        synchronized (TASKS) {
            task = TASKS.get(taskId);
        }
        if (task != null) {
            task.observe(observer);
        }
    }

    private static class Task extends Transfer<MPUploadObserver> {

        final Uploader uploader;

        boolean succeeded;

        Task(int id, Uploader uploader, String tokenUrl) {
            super(TAG, id, tokenUrl);
            this.uploader = uploader;
        }

        @Override
        protected void transfer() throws IOException {
            uploader.setDocId(upload());
            succeeded = true;
            post(true, null);
        }

        private String upload() throws IOException {
            File file = new File(String.valueOf(uploader.getFilePath()));
            if (uploader.getFilePath() == null || !file.isFile()) {
                throw new IOException("no file " + uploader.getFilePath());
            }
            String docName = uploader.getDocName() != null ? uploader.getDocName() : file.getName();
            boolean retried = false;
            while (true) {
                long size = file.length();
                uploader.setFileSize(size);
                uploader.setCompleteSize(0);
                HttpURLConnection conn = Prepare.openConnection(
                        Prepare.uploadUrl(Prepare.getToken(tokenUrl), uploader.getDocType(), docName));
                try {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(size);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    send(file, size, conn.getOutputStream());
                    int code;
                    try {
                        code = conn.getResponseCode();
                    } catch (HttpRetryException e) {
                        // a streamed body cannot be re-sent by the connection itself: the loop sends it again
                        code = e.responseCode();
                    }
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED && !retried) {
                        Prepare.dropToken(tokenUrl);
                        retried = true;
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new Prepare.StatusException(code, "upload of " + docName + " answered " + code);
                    }
                    return new JSONObject(Prepare.readText(conn.getInputStream())).getString("docId");
                } catch (JSONException e) {
                    throw new IOException("bad upload answer: " + e.getMessage());
                } finally {
                    conn.disconnect();
                }
            }
        }

        private void send(File file, long size, OutputStream out) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    uploader.setCompleteSize(done);
                    int percent = size > 0 ? (int) (done * 100L / size) : 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        final int sent = percent;
                        post(false, new Event<MPUploadObserver>() {
                            public void tell(MPUploadObserver observer) {
                                observer.onProgress(uploader, sent);
                            }
                        });
                    }
                }
            } finally {
                in.close();
                out.close();
            }
        }

        @Override
        protected String what() {
            return "upload of " + uploader.getFilePath();
        }

        @Override
        protected void failed() {
            post(true, null);
        }

        @Override
        protected void tellEnd(MPUploadObserver observer) {
            if (succeeded) {
                observer.onSuccess(uploader);
            } else {
                observer.onFailed(uploader, errorCode, errorMessage);
            }
        }
    }
}
