/*
 * Checks three static helpers on their own: URL validation, colour parsing from hex strings, and
 * the gallery path lookup for a content URI. Only the last needs Robolectric's application and an
 * activity.
 */
package com.tortavik.lens

import android.app.Activity
import android.app.Application
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.helpers.ColorParser
import com.tortavik.lens.helpers.UrlHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun configureAcceptsOnlyWholeUrls() {
        // A host and path with no scheme are still accepted.
        assertTrue(UrlHelper.urlIsValid("api.example.com/"))
        assertTrue(UrlHelper.urlIsValid("http://127.0.0.1:8080/"))
        // The spaces make the string fail, and the helper returns false rather than throwing.
        assertFalse(UrlHelper.urlIsValid("not a url"))
    }

    @Test
    fun settingsColoursParseWithOrWithoutHash() {
        assertEquals(Color.RED, ColorParser.colorFromString("FF0000"))
        assertEquals(Color.BLUE, ColorParser.colorFromString("#0000FF"))
        // Non-hex text and the empty string both give null, not a default colour.
        assertNull(ColorParser.colorFromString("nope"))
        assertNull(ColorParser.colorFromString(""))
    }

    @Test
    fun galleryPathOfAUriWithoutADataColumnIsNull() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The activity is only built, not created, and getPath takes it as its context.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // A file provider answers only with the name and size of its files
        val uri = LensHost.provided(app, File(app.filesDir, "picked.jpeg").apply { writeBytes(byteArrayOf(1)) })
        assertNull(GalleryHelper.getPath(activity, uri))
    }
}
