/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.edm.upload.MPEDMUploadParams: a local file to put
 * into the EDM document store, with its document type and name and the token URL.
 */
package com.huawei.w3.mobile.core.edm.upload;

public class MPEDMUploadParams {

    private String docName;

    private String docType;

    private String filePath;

    private String requetsTokenUrl;

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getRequetsTokenUrl() {
        return requetsTokenUrl;
    }

    public void setRequetsTokenUrl(String requetsTokenUrl) {
        this.requetsTokenUrl = requetsTokenUrl;
    }
}
