// Stand-in for android.graphics.pdf.PdfRenderer, which Robolectric does not implement: a Robolectric
// shadow that takes a page for each /MediaBox in the file, of that box's size, and draws nothing.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    lateinit var boxes: List<List<String>>

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        boxes = Regex("/MediaBox\\s*\\[\\s*\\S+\\s+\\S+\\s+([\\d.]+)\\s+([\\d.]+)").findAll(text).map { it.groupValues }.toList()
    }

    @Implementation
    fun getPageCount() = boxes.size

    /**
     * Unlike PdfRenderer, which throws IllegalStateException while another page is still open,
     * this stub opens pages freely.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.java, index))

    @Implementation
    fun close() = input.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var box: List<String>

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        box = Shadow.extract<ShadowPdfRenderer>(renderer).boxes[index]
    }

    @Implementation
    fun getWidth() = box[1].toFloat().toInt()

    @Implementation
    fun getHeight() = box[2].toFloat().toInt()

    /**
     * Also skips PdfRenderer's check that throws IllegalArgumentException for a bitmap not in
     * ARGB_8888.
     */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
}
