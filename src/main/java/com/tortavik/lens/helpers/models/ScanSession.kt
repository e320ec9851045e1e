/*
 * Holds one capture session, with its document type, image file paths, per-image JSON metadata and
 * a flag for a check back side, and lets it pass through a Parcel. writeToParcel and the Parcel
 * constructor must use the same field order: session id, document type, back-side flag as an int,
 * file list, then metadata. Metadata is written as JSON strings because JSONObject cannot be
 * placed in a Parcel directly, and it is parsed back into objects on read.
 */
package com.tortavik.lens.helpers.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * Holds image capture session: Files + meta
 */
class ScanSession(
    val sessionId: String?,
) : Parcelable {
    var documentType: String = "receipt"
    var files = arrayListOf<String>()
    var meta = arrayListOf<JSONObject>()
        set(value) {
            field = value
        }
    var hasCheckBackSide = false

    constructor(parcel: Parcel) : this(
        sessionId = parcel.readString()
    ) {
        val metaData = arrayListOf<String>()
        documentType = parcel.readString().toString()
        // The flag is read as an int because writeToParcel stores it as 1 or 0.
        hasCheckBackSide = parcel.readInt() == 1
        // readList appends into the lists that are already initialised, so files and meta start
        // empty before they are filled here.
        parcel.readList(files, ArrayList::class.java.classLoader)
        parcel.readList(metaData, ArrayList::class.java.classLoader)
        // Each metadata string is parsed back into its own JSONObject, keeping the order in which
        // the entries were written.
        metaData.forEach {
            this.meta.add(JSONObject(it))
        }
    }

    /**
     * The size counts file paths only, not metadata entries.
     */
    val sessionSize: Int
        get() = files.size

    //region Parcelable Methods
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionId)
        parcel.writeString(documentType)
        parcel.writeInt(if (hasCheckBackSide) 1 else 0)
        parcel.writeList(files)
        parcel.writeList(meta.map { it.toString() })
    }

    companion object CREATOR : Parcelable.Creator<ScanSession> {
        override fun createFromParcel(parcel: Parcel): ScanSession = ScanSession(parcel)

        override fun newArray(size: Int): Array<ScanSession?> = arrayOfNulls(size)
    }
    //endregion

}
