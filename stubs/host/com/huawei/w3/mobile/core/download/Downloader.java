/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.download.Downloader: the record of one document
 * download (kept by MPDownloadDBHelper). Status: 0 downloading, 1 finished, 2 failed, 3 paused.
 * Sizes are in bytes; the file size is -1 while the store has not told it yet.
 */
package com.huawei.w3.mobile.core.download;

public class Downloader {

    static final int STATUS_DOWNLOADING = 0;

    static final int STATUS_FINISHED = 1;

    static final int STATUS_FAILED = 2;

    static final int STATUS_PAUSED = 3;

    private final String docId;

    private final String savePath;

    private volatile int downloadStatus;

    private volatile long completeSize;

    private volatile long fileSize = -1;

    Downloader(String docId, String savePath) {
        this.docId = docId;
        this.savePath = savePath;
    }

    public String getDocId() {
        return docId;
    }

    String getSavePath() {
        return savePath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getCompleteSize() {
        return completeSize;
    }

    void setCompleteSize(long completeSize) {
        this.completeSize = completeSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
