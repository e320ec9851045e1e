package com.tortavik.lens.helpers.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The SDK's Room database ("lens-database"): the uploads still pending.
 */
@Database(entities = {DatabaseUploadEntity.class}, version = 1, exportSchema = false)
@TypeConverters({DocumentInformationConverter.class})
public abstract class AppDatabase extends RoomDatabase {
    public abstract DatabaseUploadDao databaseUploadDao();
}
