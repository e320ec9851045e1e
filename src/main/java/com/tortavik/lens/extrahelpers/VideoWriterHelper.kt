/*
 * Records frames into an MJPG-encoded AVI log file through OpenCV's VideoWriter, but only when
 * saving logs and log video are both enabled. initVideoWriter must run first to open the writer.
 * saveVideoWriter then appends frames, and closeVideoWriter releases the writer so that a later
 * init can open a new one.
 */
package com.tortavik.lens.extrahelpers

import android.content.Context
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.videoio.VideoWriter

object VideoWriterHelper {
    private var videoWriter: VideoWriter? = null
    private var logVideoOn = false
    private var unitTestMode = false

    fun closeVideoWriter() {
        videoWriter?.release()
        videoWriter = null
    }

    /**
     * Returns early when either setting is off or a writer already exists. desiredFrameRate is
     * only logged; the file is written at a fixed 10 fps.
     */
    fun initVideoWriter(width: Double, height: Double, desiredFrameRate: Double, context: Context) {
        val preferences = AppPreferences(context)
        logVideoOn = preferences.isLogVideoOn()
        if (!TortavikLensHelper.settings.saveLogsIsOn)
            return
        if (!logVideoOn)
            return
        if (videoWriter != null)
            return
        Logger.d("VideoWriterHelper", "frame rate $desiredFrameRate")
        val videoFile = FilesHelper.getFileByName(context,"tortavik_logs_video.avi")
        videoWriter = VideoWriter(
            videoFile.path,
            VideoWriter.fourcc('M', 'J', 'P', 'G'),
            10.0,
            Size(width, height)
        )
    }

    fun saveVideoWriter(mat: Mat) {
        if (!logVideoOn)
            return
        videoWriter?.let {
            if (!it.isOpened)
                return
            try{
                // In unit-test mode every write goes through the catch path and only logs an
                // error.
                if (unitTestMode)  throw Exception("Unit Test")
                // Writes a clone and releases it afterwards, leaving the caller's Mat untouched.
                val image = mat.clone()
                videoWriter?.write(image)
                image.release()
                Logger.d("VideoWriterHelper", "saveVideoWriter frame saved")
            } catch (e: Exception) {
                Logger.e("VideoWriterHelper", "Error on saveVideoWriter: ${e.message}")
            }
        }
    }
}
