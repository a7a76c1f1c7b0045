/*
 * Shows one PDF file as a single image and forwards taps to a listener. newInstance puts only the
 * file path into the arguments, and onCreateView draws the document's first page into a bitmap,
 * inverting the colours in night mode. Listener and nightMode live only in fields, not in the
 * arguments. They are read once, when the view is created, so setProperties has to come first. A
 * fragment rebuilt from its arguments alone gets no listener and normal colours.
 */
package com.maven.mavenflip

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.maven.mavenflip.model.Page
import java.io.File

class PdfViewFragment : Fragment() {

    /**
     * Callbacks for a click and a long click on the page image.
     */
    interface OnPdfReaderListener {
        fun onTap()
        fun onLongTap()
    }

    companion object {
        private const val PATH = "path"

        /**
         * Only the path travels in the bundle, so the fragment can be rebuilt from its arguments
         * alone.
         */
        fun newInstance(page: Page): PdfViewFragment {
            val fragment = PdfViewFragment()
            fragment.arguments = Bundle().apply { putString(PATH, page.path) }
            return fragment
        }
    }

    private var listener: OnPdfReaderListener? = null
    private var nightMode = false

    fun setProperties(listener: OnPdfReaderListener, nightMode: Boolean) {
        this.listener = listener
        this.nightMode = nightMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val imageView = ImageView(context)
        // arguments!! throws unless the fragment came from newInstance; PdfRenderer takes
        // ownership of the descriptor and closes it when the renderer closes at the end of use.
        val file = ParcelFileDescriptor.open(File(arguments!!.getString(PATH)), ParcelFileDescriptor.MODE_READ_ONLY)
        PdfRenderer(file).use {
            // Only page 0 is drawn, so each file is shown as one page.
            val page = it.openPage(0)
            // The bitmap is as big in pixels as the page is in points, e.g. a 202 by 300 page
            // gives a 202 by 300 bitmap.
            val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
            // The renderer draws on a transparent bitmap, so the page gets a white ground first.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // The page is closed inside use, since PdfRenderer will not close while a page is
            // still open.
            page.close()
            imageView.setImageBitmap(bitmap)
        }
        if (nightMode) {
            // Maps each colour channel c to 255 - c.
            imageView.colorFilter = ColorMatrixColorFilter(floatArrayOf(
                    -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
        }
        // With no listener set, taps do nothing.
        imageView.setOnClickListener { listener?.onTap() }
        // Returning true consumes the long press, so no click follows it.
        imageView.setOnLongClickListener { listener?.onLongTap(); true }
        return imageView
    }
}
