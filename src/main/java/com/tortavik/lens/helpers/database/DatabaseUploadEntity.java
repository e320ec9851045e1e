/*
 * Room row for one queued upload, built from ProcessData by create and read back by getFileList.
 * The file paths are kept as one JSON array string, so the table needs no type converter for
 * lists.
 */
package com.tortavik.lens.helpers.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.tortavik.lens.helpers.models.DocumentInformation;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * One pending upload in the "lens-database": its id, zip file name, document information and the
 * files (as JSON array text).
 */
@Entity(tableName = "uploads")
public class DatabaseUploadEntity {
    /**
     * Upsert in DatabaseUploadDao matches on this key, so saving an entity whose uploadId already
     * exists replaces that row.
     */
    @PrimaryKey
    @NonNull
    private final String uploadId;
    private final String fileName;
    private final DocumentInformation data;
    private final String files;

    public DatabaseUploadEntity(@NonNull String uploadId, String fileName, DocumentInformation data, String files) {
        this.uploadId = uploadId;
        this.fileName = fileName;
        this.data = data;
        this.files = files;
    }

    /**
     * Returns null when the upload has no document information yet.
     */
    public static DatabaseUploadEntity create(ProcessData processData) {
        // Without document information no entity is built, so callers must check for null before
        // saving.
        if (processData.getData() == null) {
            return null;
        }
        JSONArray files = new JSONArray();
        // A null file list is stored as the text "[]", so getFileList later gives an empty list
        // for it.
        if (processData.getFiles() != null) {
            for (String file : processData.getFiles()) {
                files.put(file);
            }
        }
        return new DatabaseUploadEntity(processData.getUploadId(), processData.getFileName(), processData.getData(), files.toString());
    }

    @NonNull
    public String getUploadId() {
        return uploadId;
    }

    public String getFileName() {
        return fileName;
    }

    public DocumentInformation getData() {
        return data;
    }

    public String getFiles() {
        return files;
    }

    public List<String> getFileList() {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(files);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // The entries read before the failure are returned, which is an empty list when the
            // text is not a JSON array.
            e.printStackTrace();
        }
        return list;
    }
}
