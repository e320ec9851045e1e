package standin

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stands in for the phone's PDF engine (pdfium, behind android.graphics.pdf.PdfRenderer), which the Robolectric host
 * lacks: the renderer as Robolectric shadows over Apache PDFBox. It opens a PDF from its descriptor, refuses what
 * pdfium refuses (not a PDF: IOException; a password needed: SecurityException), counts and measures the pages (in
 * points, as pdfium does) and renders a page into a bitmap. Tests install it with
 * `@Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class])`.
 */
@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var renderer: PdfRenderer

    @Implementation
    @Throws(IOException::class)
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        documents[renderer] = try {
            PDDocument.load(bytes)
        } catch (e: InvalidPasswordException) {
            throw SecurityException("Password required to access document")
        }
    }

    @Implementation
    protected fun getPageCount(): Int = documents.getValue(renderer).numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page =
        PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(renderer, index)

    @Implementation
    protected fun close() {
        documents.remove(renderer)?.close()
    }

    @Implements(PdfRenderer.Page::class)
    class PageStandIn {
        private lateinit var document: PDDocument
        private var index = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = documents.getValue(renderer)
            this.index = index
        }

        private val box get() = document.getPage(index).mediaBox

        @Implementation
        protected fun getWidth(): Int = box.width.toInt()

        @Implementation
        protected fun getHeight(): Int = box.height.toInt()

        /** The page scaled to the bitmap's width, drawn from its top left corner */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val image = PDFRenderer(document).renderImage(index, destination.width / box.width)
            val width = minOf(image.width, destination.width)
            val height = minOf(image.height, destination.height)
            val pixels = IntArray(width * height)
            image.getRGB(0, 0, width, height, pixels, 0, width)
            destination.setPixels(pixels, 0, width, 0, 0, width, height)
        }

        @Implementation
        protected fun close() {
        }
    }

    companion object {
        /** The open document behind each renderer */
        private val documents: MutableMap<PdfRenderer, PDDocument> = Collections.synchronizedMap(WeakHashMap())
    }
}
