/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.upload.Uploader: the record of one upload to the EDM
 * document store; getDocId() is the id the store gave the document (null until it succeeded).
 */
package com.huawei.w3.mobile.core.upload;

public class Uploader {

    private final String filePath;

    private final String docType;

    private final String docName;

    private volatile String docId;

    private volatile long completeSize;

    private volatile long fileSize;

    Uploader(String filePath, String docType, String docName) {
        this.filePath = filePath;
        this.docType = docType;
        this.docName = docName;
    }

    public String getFilePath() {
        return filePath;
    }

    String getDocType() {
        return docType;
    }

    String getDocName() {
        return docName;
    }

    public String getDocId() {
        return docId;
    }

    void setDocId(String docId) {
        this.docId = docId;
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
