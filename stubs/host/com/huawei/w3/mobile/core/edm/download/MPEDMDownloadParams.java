/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.edm.download.MPEDMDownloadParams: what to download
 * from the EDM document store (document id, token URL) and where to save it.
 */
package com.huawei.w3.mobile.core.edm.download;

import com.huawei.w3.mobile.core.download.DownloadParams;

public class MPEDMDownloadParams extends DownloadParams {

    private String docId;

    /** The kind of transfer; the module always asks 0, the document itself. */
    private int requestType;

    private String requetsTokenUrl;

    private String savePath;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getRequetsTokenUrl() {
        return requetsTokenUrl;
    }

    public void setRequetsTokenUrl(String requetsTokenUrl) {
        this.requetsTokenUrl = requetsTokenUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
