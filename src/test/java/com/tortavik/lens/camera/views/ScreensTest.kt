/*
 * Robolectric tests of the screens behind SubmitActivity: the confirm screen's page list, submit
 * and delete; the upfront-data pickers opened from its floating buttons; and the capture screen's
 * camera permission request. SubmitActivity is built directly with the extras the capture flow
 * passes, over a session of two 400x600 pages. Picker tests first set the lists in
 * TortavikLensHelper.settings and the collect flags in AppPreferences, because the confirm screen
 * reads them when it opens. A tap binds a row outside layout and clicks it, and saving goes
 * through the toolbar menu. Each test then checks the value the picker saved back into settings.
 */
package com.tortavik.lens.camera.views

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.camera.capture.CaptureFragment
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.models.Category
import com.tortavik.lens.helpers.models.CustomerProject
import com.tortavik.lens.helpers.models.Job
import com.tortavik.lens.helpers.models.Tag
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.service.UploadDocumentsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun configure() {
        // Empty credentials and default settings, and dropSession clears any session
        // SessionManager still holds, so every test starts from nothing.
        TortavikLens.configure(app, TortavikLensCredentials(), TortavikLensSettings())
        SessionManager.dropSession()
    }

    /** Two captured pages, as the capture screen leaves them in the session. */
    private fun twoPageSession() {
        SessionManager.startNewSession()
        // Both pages are written under the names the session lists, 400x600 JPEG at quality 90,
        // each with an empty meta object.
        for (name in listOf("page1.jpeg", "page2.jpeg")) {
            FilesHelper.getFileByName(app, name).outputStream().use {
                Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            SessionManager.addToSession(name, org.json.JSONObject())
        }
    }

    /** The submit screen as CaptureFragment.checkAutoSubmitDocumentOnCapture starts it. */
    private fun openSubmit(): SubmitActivity {
        twoPageSession()
        // The extras the capture flow passes: no blur or glare, cropped, document detected and
        // zero start times, so no check sheet appears on open.
        val intent = Intent(app, SubmitActivity::class.java)
            .putExtra("blur_detected", false).putExtra("blur_score", 0f).putExtra("glare_detected", false)
            .putExtra("is_cropped", true).putExtra("document_detected", true)
            .putExtra("start_overall_time", 0L).putExtra("start_process_time", 0L)
        val activity = Robolectric.buildActivity(SubmitActivity::class.java, intent).setup().get()
        idleMain()
        return activity
    }

    private fun SubmitActivity.content() =
        supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content) as ContentFragment

    @Test
    fun confirmScreenListsThePagesAndSubmitUploadsThem() {
        val activity = openSubmit()
        val confirm = activity.content() as ConfirmFragment
        val view = confirm.requireView()
        assertEquals(2, view.findViewById<RecyclerView>(R.id.pages_list).adapter!!.itemCount)
        val submit = view.findViewById<TextView>(R.id.submit_button)
        // The button's text, read as the default English resources give it.
        assertEquals("Submit", submit.text)

        submit.performClick()
        idleMain()
        // Two pages: the user is asked whether they make one document.
        activity.supportFragmentManager.findFragmentByTag("document_detected")!!.requireView()
            .findViewById<View>(R.id.yes_button).performClick()
        idleMain()

        val upload = shadowOf(app).nextStartedService
        assertEquals(UploadDocumentsService::class.java.name, upload.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deletingTheShownPageKeepsTheOtherPageWithItsMeta() {
        val activity = openSubmit()
        // The screen opens on the last page.
        SessionManager.getSessionDocuments()!!.first().meta[0].put("page", 1)
        (activity.content() as ConfirmFragment).delete()
        idleMain()
        // (The licence check may show its refusal meanwhile.)
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { it.getButton(DialogInterface.BUTTON_POSITIVE).text == "Delete" }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()

        val session = SessionManager.getSessionDocuments()!!.first()
        assertEquals(listOf("page1.jpeg"), session.files)
        assertEquals(1, session.meta.single().getInt("page"))
    }

    /** Opens an upfront-data picker with its floating button, as the confirm screen offers it. */
    private fun openPicker(fab: Int, collect: AppPreferences.() -> Unit): Pair<SubmitActivity, ContentFragment> {
        // The collect flags are saved before the screen opens, because the confirm screen reads
        // them then to offer the floating button.
        AppPreferences(app).collect()
        val activity = openSubmit()
        activity.content().requireView().findViewById<View>(fab).performClick()
        idleMain()
        // content() is read after the click, so it returns the picker that replaced the confirm
        // screen.
        return activity to activity.content()
    }

    private fun ContentFragment.rows() = requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /** Taps the row at position of the picker's list. */
    @Suppress("UNCHECKED_CAST")
    private fun ContentFragment.tap(position: Int): View {
        val rows = rows()
        val adapter = rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creating and binding a holder by hand gives a row with its click listener even when no
        // layout pass has laid out the list.
        val holder = adapter.createViewHolder(rows, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        holder.itemView.performClick()
        // The view is returned as bound before the click, which is how the deselect test reads the
        // selected icon.
        return holder.itemView
    }

    /** The save item of the picker's toolbar menu. */
    private fun ContentFragment.save() {
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_save, 0)
        idleMain()
    }

    @Test
    fun categoryPickerSavesTheTappedCategory() {
        TortavikLensHelper.settings.categoriesList = listOf(
            Category().apply { id = 1; name = "Travel"; type = "mo_expense" },
            Category().apply { id = 2; name = "Sales"; type = "mi_income" })
        val (_, picker) = openPicker(R.id.category_fab) { collectCategory = true }
        // Both categories appear, whatever their type.
        assertEquals(2, picker.rows().adapter!!.itemCount)
        // Row 0 saves "Sales" though "Travel" is listed first, so the picker orders the rows
        // differently from the settings list.
        picker.tap(0)
        picker.save()
        assertEquals("Sales", TortavikLensHelper.settings.category!!.name)
    }

    @Test
    fun tappingTheSelectedCategoryAgainUnchecksIt() {
        TortavikLensHelper.settings.categoriesList = listOf(Category().apply { id = 1; name = "Travel"; type = "mo_expense" })
        val (_, picker) = openPicker(R.id.category_fab) { collectCategory = true }
        picker.tap(0)
        picker.tap(0)
        // The row as it is drawn now (a tap binds the row before its click)
        assertEquals(View.GONE, picker.tap(0).findViewById<View>(R.id.selected_icon).visibility)
    }

    @Test
    fun customerPickerSavesTheTappedCustomer() {
        TortavikLensHelper.settings.customers = listOf(CustomerProject().apply { id = 7; name = "Acme" })
        val (_, picker) = openPicker(R.id.customer_fab) { collectProjectCustomer = true }
        picker.tap(0)
        picker.save()
        // The saved customer is the tapped entry itself, checked by its id 7.
        assertEquals(7, TortavikLensHelper.settings.customer!!.id)
    }

    @Test
    fun costCodePickerSavesTheTappedCostCode() {
        TortavikLensHelper.settings.costCodes = listOf(
            Job().apply { id = 3; jobFormat = "300 Roofing" }, Job().apply { id = 1; jobFormat = "100 Framing" })
        val (_, picker) = openPicker(R.id.cost_code_fab) { collectCostCodes = true }
        // "100 Framing" comes first though it is listed second, so row 1 is "300 Roofing" and the
        // saved cost code has id 3.
        assertEquals("100 Framing", picker.tap(0).findViewById<TextView>(R.id.name).text)
        picker.tap(1)
        picker.save()
        assertEquals(3, TortavikLensHelper.settings.costCode!!.id)
    }

    @Test
    fun tagsPickerSavesTheTappedTags() {
        TortavikLensHelper.settings.coreTags = listOf(Tag().apply { name = "work" }, Tag().apply { name = "home" })
        val (_, picker) = openPicker(R.id.tag_fab) { collectTag = true }
        // Row 1 gives "work" though "work" is listed first, so the tag list is shown in a
        // different order too, and only the tapped tag is saved.
        picker.tap(1)
        picker.save()
        assertEquals(listOf("work"), TortavikLensHelper.settings.tagsSelected)
    }

    @Test
    fun notesPickerSavesTheTypedNote() {
        val (_, picker) = openPicker(R.id.notes_fab) { collectNotes = true }
        // The note is typed by setting the field's text, and the picker's own save button stores
        // it.
        picker.requireView().findViewById<TextView>(R.id.notes_edit_text).text = "Lunch with client"
        picker.requireView().findViewById<View>(R.id.save_button).performClick()
        idleMain()
        assertEquals("Lunch with client", TortavikLensHelper.settings.notes)
    }

    /** Started from the application context with NEW_TASK, as TortavikLens.showGallery does. */
    private fun <T : Activity> open(type: Class<T>): T {
        val activity = Robolectric.buildActivity(type, Intent(app, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        idleMain()
        return activity
    }

    @Test
    fun captureScreenAsksForTheCameraAndExplainsARefusal() {
        val activity = open(CaptureActivity::class.java)
        // The permission request the capture screen made on opening, holding its request code and
        // the permissions asked for.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))

        shadowOf(activity).grantPermissions(Manifest.permission.INTERNET)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (it == Manifest.permission.INTERNET) 0 else -1 }.toIntArray())
        idleMain()

        // A refused camera brings up the dialog whose positive button reads "Go to settings".
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { it.getButton(DialogInterface.BUTTON_POSITIVE).text == "Go to settings" }
        assertTrue(dialog.isShowing)
        // No capture content is loaded into the content container while the camera is refused.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content))
    }
}
