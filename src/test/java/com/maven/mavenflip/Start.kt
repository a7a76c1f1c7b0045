/*
 * Shared fixtures for the tests. seedIssue writes issue 42, its publisher, three one-page PDFs,
 * two thumbnails and two index entries straight into the app's database and files dir. openReader
 * launches PdfViewActivity on that issue. barIcon tells which drawable a bottom-bar item shows.
 * Start runs the same path once and prints what the screen shows.
 */
package com.maven.mavenflip

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.support.design.widget.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Puts issue 42 into the app's database: page n is 200 + n points wide; page 3 has no thumbnail. */
fun seedIssue() {
    val app = RuntimeEnvironment.getApplication() as MavenFlipApp
    val db = app.datasourcereadonly.writableDatabase
    // The folder name must match the publisher's cd, or the chooser finds no thumbnails.
    val folder = File(app.filesDir, "house")
    folder.mkdirs()
    // Every value is stored as text; INTEGER column affinity turns numeric strings back into
    // integers.
    fun row(vararg values: Pair<String, Any>) = ContentValues().apply { values.forEach { put(it.first, "${it.second}") } }
    db.insert("publish", null, row("id" to 7, "cd" to "house"))
    // insert returns the new rowid, which is the autoincremented dbId that the page rows must
    // reference.
    val dbId = db.insert("issue", null, row("id" to 42, "idPublish" to 7, "titulo" to "Spring issue",
            "linkshare" to "https://example.com/read?issue=42"))
    // Pages are inserted as 3, 1, 2, so the right order can only come from ORDER BY number.
    for (number in listOf(3, 1, 2)) {
        val pdf = File(folder, "${100 + number}.pdf")
        // One MediaBox per file, which the shadow renderer reads as the page size, e.g. 202 by 300
        // for page 2.
        pdf.writeText("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 ${200 + number} 300] >> endobj\n%%EOF\n")
        // pageIds come out as 101 to 103, and only page 2 is a favourite.
        db.insert("page", null, row("pageId" to 100 + number, "issueDbId" to dbId, "number" to number,
                "favority" to if (number == 2) 1 else 0, "path" to pdf.path))
        // Page 3 gets no thumbnail.
        if (number < 3) {
            File(folder, "${100 + number}.jpg").outputStream().use {
                Bitmap.createBitmap(intArrayOf(Color.GRAY), 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
    }
    // Index pages are 1-based.
    db.insert("issue_index", null, row("idIssue" to 42, "title" to "Editorial", "page" to 1))
    db.insert("issue_index", null, row("idIssue" to 42, "title" to "Interview", "page" to 3))
}

/** Starts the reader on issue 42 as Android does. */
fun openReader(pageNumber: Int? = null): ActivityController<PdfViewActivity> {
    // id_issue carries the issue's id, not its dbId.
    val intent = Intent(RuntimeEnvironment.getApplication(), PdfViewActivity::class.java).putExtra("id_issue", 42)
    // Leaving page_number out makes the reader open at position 0.
    if (pageNumber != null) intent.putExtra("page_number", pageNumber)
    return Robolectric.buildActivity(PdfViewActivity::class.java, intent).setup()
}

/**
 * createdFromResId is the drawable resource the icon was loaded from, so tests can compare it with
 * R.drawable ids.
 */
fun PdfViewActivity.barIcon(index: Int) =
        shadowOf(findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar).menu.getItem(index).icon).createdFromResId

/** The start: opens the reader on a seeded issue and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        seedIssue()
        val reader = openReader().get()
        println("subtitle: ${reader.supportActionBar!!.subtitle}")
        // +1 turns the 0-based current item into a page number.
        println("pages: ${reader.viewPager.adapter!!.count}, current page: ${reader.viewPager.currentItem + 1}")
        println("favourite: ${if (reader.barIcon(1) == R.drawable.ic_favorite) "yes" else "no"}")
    }
}
