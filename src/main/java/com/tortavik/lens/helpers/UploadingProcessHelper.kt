/*
 * Tracks the state of each upload, keyed by uploadId, in a concurrent map that is mirrored to a
 * Room database and reloaded from it at construction. Each lifecycle call updates the map entry
 * and posts a PackageUploadEvent on the default EventBus. Terminal paths also delete the database
 * row, and sometimes the local file. notifyStartUpload or uploadStarted must create the entry
 * before assignRequestData, assignResponseId, markDone, uploadFailed or uploadProgress can act on
 * it. If the entry is missing, most of these discard the upload through totalFailForUpload, while
 * uploadFailed and uploadProgress silently do nothing. Without an Application, the helper runs in
 * memory only.
 */
package com.tortavik.lens.helpers

import android.app.Application
import androidx.room.Room
import com.tortavik.lens.helpers.database.AppDatabase
import com.tortavik.lens.helpers.database.DatabaseUploadEntity
import com.tortavik.lens.helpers.database.ProcessData
import com.tortavik.lens.helpers.models.DocumentInformation
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.ConcurrentHashMap

class UploadingProcessHelper(
    private val application: Application?
) {

    private var appDatabase: AppDatabase? = null
    val processDataHashMap = ConcurrentHashMap<String, ProcessData>()

    init {
        // allowMainThreadQueries lets every DAO call here, including the getAll below, run
        // synchronously on whatever thread calls it.
        appDatabase =
            application?.let {
                Room.databaseBuilder(
                    it,
                    AppDatabase::class.java, "lens-database"
                ).allowMainThreadQueries().build()
            }
        // Every row saved by assignRequestData is restored into the map, so uploads that were not
        // finished survive a restart.
        appDatabase?.databaseUploadDao()?.getAll()?.forEach { database ->
            processDataHashMap[database.uploadId] = ProcessData.create(database)
        }
    }

    companion object {
        const val TAG = "UploadingProcessHelper"
    }

    /**
     * Reads the file name from the map, so callers must run this before removing the entry. A
     * null application leaves the file in place.
     */
    private fun deleteFile(uploadId: String) {
        if (application == null) return
        val fileName = processDataHashMap[uploadId]?.fileName
        fileName?.let {
            FilesHelper.getFileByName(application!!, it).run {
                if (isFile) {
                    if (exists()) {
                        if (!delete()) {
                            logFileNoDeleted(it)
                        }
                    }
                }
            }
        }
    }

    private fun logFileNoDeleted(fileName: String) {
        Logger.debug("LogHelper", "File $fileName was not deleted")
    }

    fun assignRequestData(
        uploadId: String,
        documentInformation: DocumentInformation,
        files: List<String>
    ) {
        // An upload with no map entry is discarded entirely rather than given new data.
        if (processDataHashMap[uploadId] != null) {
            processDataHashMap[uploadId]!!.setData(documentInformation, files)
            try {
                var callDbInsert = false
                // The else branch runs only if the entry was removed between the check above and
                // this read, because the let block itself returns Unit.
                processDataHashMap[uploadId]?.let { processData ->
                    DatabaseUploadEntity.create(processData)?.let { entity ->
                        appDatabase?.databaseUploadDao()?.let { dao ->
                            dao.upsert(entity)
                            // Set only when an entity was built and a DAO exists. Otherwise the
                            // upload is marked failed, unless there is no database at all.
                            callDbInsert = true
                        }
                    }
                    if (appDatabase == null) callDbInsert = true
                    if (!callDbInsert) {
                        uploadFailed(uploadId, "Error creating DatabaseUploadEntity")
                    }
                } ?: run {
                    uploadFailed(uploadId, "Error getting processDataHashMap")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uploadFailed(uploadId, "${e.message}")
            }
        } else {
            totalFailForUpload(uploadId)
        }
    }

    /**
     * A null id is treated as total failure. If the entry is missing, the !! throws after the file
     * has already been deleted, and the catch then discards the upload. On success the map entry
     * is kept with its receiptId, while the database row is removed.
     */
    fun assignResponseId(uploadId: String, integer: Int?) {
        try {
            if (integer != null) {
               if(TortavikLensHelper.getSettings().autoDeleteLocalResourcesAfterProcessing) {
                   deleteFile(uploadId)
               }
                processDataHashMap[uploadId]!!.receiptId = integer
                EventBus.getDefault().post(
                    PackageUploadEvent(
                        packageId = uploadId,
                        receiptId = integer
                    )
                )
                // The entity carries only the uploadId, so this delete depends on uploadId being
                // the entity's key.
                appDatabase?.databaseUploadDao()?.delete(
                    DatabaseUploadEntity(
                        uploadId,
                        "",
                        DocumentInformation(),
                        ""
                    )
                )
            } else {
                totalFailForUpload(uploadId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            totalFailForUpload(uploadId)
        }
    }

    fun discard(uploadId: String) {
        totalFailForUpload(uploadId)
    }

    fun discardAll() {
        // ConcurrentHashMap iterators tolerate the removals made by totalFailForUpload, so the
        // loop does not throw ConcurrentModificationException.
        for ((key, _) in processDataHashMap) {
            totalFailForUpload(key)
        }
    }

    fun getProcessData(uploadId: String): ProcessData? {
        return processDataHashMap[uploadId]
    }

    fun getProcessDataList(): List<ProcessData> {
        // Copies the values into a new list, so later map changes do not affect it. The
        // ProcessData objects themselves are still shared.
        return ArrayList(processDataHashMap.values)
    }

    /**
     * Removes only the map entry. The database row and the local file are left untouched.
     */
    fun markDone(uploadId: String) {
        if (processDataHashMap[uploadId] != null) {
            processDataHashMap.remove(uploadId)
            EventBus.getDefault().post(
                PackageUploadEvent(
                    packageId = uploadId,
                    deletePackage = true
                )
            )
        } else {
            totalFailForUpload(uploadId)
        }
    }

    fun notifyStartUpload(uploadId: String) {
        // Replaces any existing entry, dropping its files, fileName and flags.
        processDataHashMap[uploadId] = ProcessData(uploadId)
    }

    /**
     * The retry event is posted whenever an entry exists, even if it holds no files. Null is
     * returned both for a missing entry and for an empty or null file list.
     */
    fun retry(uploadId: String): List<String>? {
        val processData = getProcessData(uploadId)
        if (processData != null) {
            processData.failed = false
            EventBus.getDefault().post(
                PackageUploadEvent(
                    packageId = uploadId,
                ).makeRetry()
            )

            if (!processData.files.isNullOrEmpty()) {
                return processData.files
            }
        }
        return null
    }

    fun totalFailForUpload(uploadId: String) {
        // deleteFile must run before the removal, since it reads the file name from the map entry.
        // This path works even when no entry exists, still posting the delete event and deleting
        // the database row.
        deleteFile(uploadId)
        processDataHashMap.remove(uploadId)
        EventBus.getDefault().post(
            PackageUploadEvent(
                packageId = uploadId,
                deletePackage = true
            )
        )
        appDatabase?.databaseUploadDao()
            ?.delete(DatabaseUploadEntity(uploadId, "", DocumentInformation(), ""))
    }

    fun uploadFailed(uploadId: String, error: String) {
        try {
            // For an unknown uploadId the !! throws, the catch swallows it, and no event is
            // posted. Otherwise an update event is posted, followed by the error event.
            processDataHashMap[uploadId]!!.failed = true
            EventBus.getDefault().post(
                PackageUploadEvent(
                    packageId = uploadId,
                ).makeUpdate()
            )
            EventBus.getDefault().post(
                PackageUploadEvent(
                    packageId = uploadId,
                    error = error,
                    type = PackageUploadEvent.UploadEventType.ERROR
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun uploadProgress(uploadId: String, progress: Float?) {
        if (progress != null) {
            try {
                // A null progress or an unknown uploadId leaves the state unchanged and posts
                // nothing.
                processDataHashMap[uploadId]!!.progress = progress
                EventBus.getDefault().post(
                    PackageUploadEvent(
                        packageId = uploadId,
                    ).updateProgress(progress)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun uploadStarted(
        uploadId: String,
        documentType: String,
        fileName: String,
        filePath: String,
        files: ArrayList<String>,
        isPdf: Boolean = false
    ) {
        try {
            // Unlike notifyStartUpload, this keeps an existing entry and its files, resetting only
            // the name and the flags.
            if (!processDataHashMap.containsKey(uploadId)) {
                processDataHashMap[uploadId] = ProcessData(uploadId)
            }
            processDataHashMap[uploadId]!!.fileName = fileName
            processDataHashMap[uploadId]!!.failed = false
            processDataHashMap[uploadId]!!.started = true

            val event = PackageUploadEvent(packageId = uploadId)
            event.setArrayListFiles(files)
            // filePath is passed to setBase64Image as is, and files goes to setArrayListFiles
            // before the event is posted.
            event.setBase64Image(filePath)
            event.documentType = documentType
            event.isPDF = isPdf
            EventBus.getDefault().post(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
