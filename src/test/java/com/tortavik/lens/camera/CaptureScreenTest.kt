/*
 * Robolectric tests that run the capture screen on a live CameraX pipeline. openCaptureScreen
 * builds the camera input, installs it as the ProcessCameraProvider configuration, sets
 * ApplicationHolder directly and waits until the preview streams. Each test then taps screen
 * buttons and checks the camera state or the captured page. shutDownCameraX runs after every test
 * and waits for CameraX to stop before the next test configures it again.
 */
package com.tortavik.lens.camera

import android.Manifest
import android.app.Application
import android.view.View
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.R
import com.tortavik.lens.await
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.camera.views.SubmitActivity
import com.tortavik.lens.helpers.ApplicationHolder
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensSettings
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The capture screen on the stand-in camera, which films a light page on a dark desk; returns once it streams */
    private fun openCaptureScreen(frontCamera: Boolean): CaptureActivity {
        val desk = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        // A 400x300 image: a 200x200 block of 0xF0F0F0 (x 100..299, y 50..249) on a 0x303030
        // background.
        for (y in 0 until 300) for (x in 0 until 400) desk.setRGB(x, y, if (x in 100..299 && y in 50..249) 0xF0F0F0 else 0x303030)
        val photo = File(app.cacheDir, "desk.png").also { ImageIO.write(desk, "png", it) }
        // Installed before the activity is built, so the provider the activity obtains uses this
        // camera configuration.
        ProcessCameraProvider.configureInstance(StandInCamera.config(photo, frontCamera))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET)
        // The holder is filled directly instead of through TortavikLens.configure; only
        // switchCameraIsOn varies between tests.
        ApplicationHolder.application = app
        ApplicationHolder.settings = TortavikLensSettings().apply { switchCameraIsOn = frontCamera }
        val activity = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        val viewFinder = activity.findViewById<PreviewView>(R.id.view_finder)
        // Tests must not tap anything until the preview reports STREAMING.
        await("the preview to stream") { viewFinder.previewStreamState.value == PreviewView.StreamState.STREAMING }
        return activity
    }

    /**
     * single throws if no camera, or more than one, has the given lens facing.
     */
    private fun camera(lensFacing: Int): CameraInfo =
        ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single { it.lensFacing == lensFacing }

    @After
    fun shutDownCameraX() {
        // shutdownAsync returns a future; the wait below keeps the next test from starting while
        // CameraX is still running.
        val shutdown = ProcessCameraProvider.getInstance(app).get().shutdownAsync()
        await("CameraX to shut down") { shutdown.isDone }
    }

    @Test
    fun manualCaptureIsCroppedAddedAndOpensTheSubmitScreen() {
        val activity = openCaptureScreen(frontCamera = false)
        // The torch and zoom buttons act on the back camera, which is the one open here.
        activity.findViewById<View>(R.id.torch_button).performClick()
        activity.findViewById<View>(R.id.btn_zoom).performClick()
        val back = camera(CameraSelector.LENS_FACING_BACK)
        assertEquals(TorchState.ON, back.torchState.value)
        // One tap on the zoom button must leave a zoom ratio of exactly 2.
        assertEquals(2f, back.zoomState.value!!.zoomRatio)

        activity.findViewById<View>(R.id.btn_capture).performClick()
        // peek leaves the intent queued, so the next line can still take and check it.
        await("the submit screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SubmitActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The page is the camera's JPEG (1280x960) after the crop, which finds no corners and keeps the whole image
        val page = ImageIO.read(FilesHelper.getFileByName(app, SessionManager.getSessionDocuments()!!.first().files.single()))
        assertEquals(1280 to 960, page.width to page.height)
    }

    @Test
    fun switchCameraTurnsToTheFrontCamera() {
        // Both the camera configuration and the settings get frontCamera = true in this test.
        val activity = openCaptureScreen(frontCamera = true)
        activity.findViewById<View>(R.id.btn_switch_camera).performClick()
        // After the switch tap the front camera must reach OPEN while the back one ends up CLOSED.
        await("the front camera to open") { camera(CameraSelector.LENS_FACING_FRONT).cameraState.value?.type == CameraState.Type.OPEN }
        assertEquals(CameraState.Type.CLOSED, camera(CameraSelector.LENS_FACING_BACK).cameraState.value?.type)
    }
}
