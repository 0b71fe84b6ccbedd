/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.upload.observe.MPUploadObserver: the callbacks of one
 * upload task, registered with MPUploadManager.registerDataSetObserver. All are called on the main thread; the
 * bodies here do nothing, subclasses override what they need.
 */
package com.huawei.w3.mobile.core.upload.observe;

import com.huawei.w3.mobile.core.upload.Uploader;

public abstract class MPUploadObserver {

    /** progress: percent of the file sent, 0..100. */
    public void onProgress(Uploader uploader, int progress) {
    }

    public void onSuccess(Uploader uploader) {
    }

    /** errorCode: the store's HTTP status, or -1 when the transfer itself failed. */
    public void onFailed(Uploader uploader, int errorCode, String errorMessage) {
    }
}
