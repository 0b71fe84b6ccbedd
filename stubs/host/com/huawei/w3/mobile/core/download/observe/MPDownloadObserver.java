/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.download.observe.MPDownloadObserver: the callbacks of
 * one download task, registered with MPDownloadManager.registerDataSetObserver. All are called on the main thread;
 * the bodies here do nothing, subclasses override what they need.
 */
package com.huawei.w3.mobile.core.download.observe;

import com.huawei.w3.mobile.core.download.Downloader;

public class MPDownloadObserver {

    public void onStart(Downloader downloader) {
    }

    /** progress: percent of the document received, 0..100. */
    public void onProgress(Downloader downloader, int progress) {
    }

    public void onPause(Downloader downloader) {
    }

    public void onSuccess(Downloader downloader) {
    }

    /** errorCode: the store's HTTP status, or -1 when the transfer itself failed. */
    public void onFailed(Downloader downloader, int errorCode, String errorMessage) {
    }
}
