/*
 * Connects the app to the device's images. It registers a system photo picker on a fragment and
 * decodes a picked URI into a bitmap. It also finds and returns the newest photo in external media
 * as a scaled, rotated thumbnail, and resolves a content URI to a file path. Failures are logged
 * at debug level and return null instead of throwing.
 */
package com.tortavik.lens.extrahelpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.tortavik.lens.helpers.BitmapHelper
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensHelper
import java.io.File

/**
 * Gallery helper to:
 * - request gallery
 * - get bitmap from uri
 * - get the last image taken by the user
 * - get path from uri
 */
object GalleryHelper {
  /**
   * Registration must happen before the fragment is created, so call this during fragment setup.
   * Multiple selection needs packageMaxScans set, or the non-null assertion throws.
   */
  fun createImagePickerLauncher(fragment: Fragment, resultsCallback: (List<Uri>) -> Unit): ActivityResultLauncher<PickVisualMediaRequest> {
    return if (TortavikLensHelper.settings.galleryMultipleSelectionIsOn) {
      fragment.registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = TortavikLensHelper.settings.packageMaxScans!!
      )) { uris ->
        resultsCallback(uris)
      }
    } else {
      // A cancelled pick gives a null URI, which becomes an empty list for the callback.
      fragment.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        resultsCallback(listOfNotNull(uri))
      }
    }
  }

  /**
   * ImageDecoder needs API 28 or later; any decode or access error returns null.
   */
  fun getBitmap(context: Context, uri: Uri): Bitmap? {
    try {
      val source = ImageDecoder.createSource(context.contentResolver, uri)
      return ImageDecoder.decodeBitmap(source)
    } catch (e: Exception) {
      Logger.debug("GalleryHelper", e.message.orEmpty())
    }
    return null
  }

  /**
   * Returns null below API 29, when there are no images, when the file is missing, or when
   * decoding or parsing throws.
   */
  fun getLastImageTakenByUser(context: Context): Bitmap? {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val imageOrientation: String
        val imagePath: String

        val mediaStoreImageProjection = arrayOf(
          MediaStore.Images.ImageColumns._ID,
          MediaStore.Images.ImageColumns.DATA,
          MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
          MediaStore.Images.ImageColumns.DATE_TAKEN,
          MediaStore.Images.ImageColumns.MIME_TYPE,
          MediaStore.Images.ImageColumns.ORIENTATION
        )

        val cursor = context.contentResolver.query(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          mediaStoreImageProjection,
          null,
          null,
          "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC"
        )
        // The cursor is closed on every path: no rows, a missing file or a column that throws.
        if (cursor != null) cursor.use { if (cursor.moveToFirst()) {
          // Columns are read by position in the projection: 1 is DATA and 5 is ORIENTATION.
          imagePath = cursor.getString(1)
          imageOrientation = cursor.getString(5)
          Logger.debug("GalleryHelper", "imageOrientation: $imageOrientation")

          val imageFile = File(imagePath)
          if (imageFile.exists()) {
            cursor.close()
            var bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            // A failed decode makes the non-null assertion throw, which the catch turns into null.
            bitmap = BitmapHelper.createScaledBitmap(bitmap!!, 100f)
            bitmap = BitmapHelper
              .rotateBitmap(bitmap, imageOrientation.toFloat())
            return bitmap
          }
        } }
      }
    } catch (e: Exception) {
      Logger.debug("GalleryHelper", e.message.orEmpty())
    }
    return null
  }

  /**
   * Falls back to the URI's own path only when the resolver returns no cursor.
   */
  fun getPath(activity: Activity, uri: Uri?): String? {
    if (uri == null){
      return null
    }
    val projection = arrayOf(MediaStore.Images.Media.DATA)
    val cursor = activity.contentResolver.query(uri, projection, null, null, null)
    return if (cursor != null) {
      val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
      cursor.moveToFirst()
      // No row, or no data column (e.g. a file provider's URI), gives null.
      val imagePath = if (columnIndex >= 0 && cursor.count > 0) cursor.getString(columnIndex) else null
      cursor.close()
      imagePath
    } else {
      uri.path
    }
  }

  @SuppressLint("IntentReset")
  fun requestGallery(fragment: Fragment, launcher: ActivityResultLauncher<PickVisualMediaRequest>?) {
    // Does nothing when no launcher has been registered.
    launcher?.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
  }
}
