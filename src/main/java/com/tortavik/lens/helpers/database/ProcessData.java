package com.tortavik.lens.helpers.database;

import com.tortavik.lens.helpers.models.DocumentInformation;

import java.util.List;

/**
 * State of one upload while it is queued: its files, document information and progress. The
 * pending part (file name, data, files) is what DatabaseUploadEntity keeps across restarts.
 */
public class ProcessData {
    private final String uploadId;
    private String fileName;
    private boolean failed;
    private boolean started;
    private float progress;
    private int receiptId;
    private List<String> files;
    private DocumentInformation data;

    public ProcessData(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * A package reloaded from the database failed to finish before the restart, so it is marked
     * failed and can be retried or discarded.
     */
    public static ProcessData create(DatabaseUploadEntity entity) {
        ProcessData processData = new ProcessData(entity.getUploadId());
        processData.fileName = entity.getFileName();
        processData.data = entity.getData();
        processData.files = entity.getFileList();
        processData.failed = true;
        return processData;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean getStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(int receiptId) {
        this.receiptId = receiptId;
    }

    public List<String> getFiles() {
        return files;
    }

    public DocumentInformation getData() {
        return data;
    }

    public void setData(DocumentInformation data, List<String> files) {
        this.data = data;
        this.files = files;
    }
}
