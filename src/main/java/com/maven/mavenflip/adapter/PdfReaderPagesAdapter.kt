/*
 * Builds the views of the page-chooser pager in a mode fixed at construction. ByPage shows a
 * thumbnail and a 1-based number for each page. ByIndex shows one title per index entry, without
 * an image. In both modes a click hands the listener a 0-based reader position. Thumbnails are
 * read from filesDir/cd/pageId.jpg. A missing one calls withoutImage and leaves the slot blank.
 * Each view is added to the container directly and also serves as the pager's key object.
 */
package com.maven.mavenflip.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import java.io.File

class PdfReaderPagesAdapter(private val context: Context, private val pages: List<Page>,
                            private val indexes: List<Index>, private val type: TypeView,
                            private val cd: String, private val listener: OnPdfReaderPagesListener) : PagerAdapter() {

    enum class TypeView { ByPage, ByIndex }

    interface OnPdfReaderPagesListener {
        fun onClick(position: Int)
        fun withoutImage()
    }

    /**
     * The count follows the mode: the number of pages, or the number of index entries.
     */
    override fun getCount() = if (type == TypeView.ByPage) pages.size else indexes.size

    /**
     * instantiateItem returns the view itself, so an identity comparison is enough.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.pdf_reader_pages_item, container, false)
        val image = view.findViewById<ImageView>(R.id.pdfReaderPagesItemImage)
        val text = view.findViewById<TextView>(R.id.pdfReaderPagesItemText)
        if (type == TypeView.ByPage) {
            view.setOnClickListener { listener.onClick(position) }
            // E.g. position 2 is labelled "3".
            text.text = (position + 1).toString()
            // E.g. cd "house" and pageId 103 give house/103.jpg.
            val thumbnail = File(context.filesDir, "$cd/${pages[position].pageId}.jpg")
            if (thumbnail.exists()) {
                image.setImageBitmap(BitmapFactory.decodeFile(thumbnail.path))
            } else {
                // This runs each time a page without a thumbnail is instantiated, so it can fire
                // more than once.
                listener.withoutImage()
            }
        } else {
            // Index pages are 1-based.
            view.setOnClickListener { listener.onClick(indexes[position].page - 1) }
            text.text = indexes[position].title
            image.visibility = View.GONE
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removes exactly the view that instantiateItem added.
        container.removeView(item as View)
    }
}
