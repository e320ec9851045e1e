/*
 * Room queries on the uploads table: load every row, write one row by uploadId (insert or
 * replace), delete one.
 */
package com.tortavik.lens.helpers.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Query;
import androidx.room.Upsert;

import java.util.List;

@Dao
public interface DatabaseUploadDao {
    @Query("SELECT * FROM uploads")
    List<DatabaseUploadEntity> getAll();

    @Upsert
    void upsert(DatabaseUploadEntity entity);

    @Delete
    void delete(DatabaseUploadEntity entity);
}
