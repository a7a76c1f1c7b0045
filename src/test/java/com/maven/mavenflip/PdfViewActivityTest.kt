/*
 * Robolectric tests that drive PdfViewActivity through its bottom bar, page taps, page chooser and
 * search round trip. Each test runs against the issue that seedIssue writes. idle drains the main
 * looper so effects posted by a selection or tap land before the asserts. Expected numbers come
 * from the seed: pages 201, 202 and 203 points wide, page 2 a favourite, page 3 without a
 * thumbnail, and index entries Editorial (page 1) and Interview (page 3).
 */
package com.maven.mavenflip

import android.app.SearchManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfViewActivityTest {

    @Before
    fun seed() = seedIssue()

    /**
     * Runs whatever is queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun PdfViewActivity.select(itemId: Int) {
        // Setting selectedItemId goes through the bar's item listeners, as a tap on that item
        // would.
        findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar).selectedItemId = itemId
        idle()
    }

    /**
     * For a position already shown, instantiateItem returns the attached fragment, so this reads
     * the live page view instead of building a new one.
     */
    private fun PdfViewActivity.pageView() =
            (viewPager.adapter!!.instantiateItem(viewPager, viewPager.currentItem) as Fragment).view as ImageView

    private fun PdfViewActivity.tapPage() {
        pageView().performClick()
        idle()
    }

    /**
     * single fails unless exactly one child the pager currently holds shows that label.
     */
    private fun ViewGroup.click(text: String) = (0 until childCount).map { getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.pdfReaderPagesItemText).text == text }.performClick()

    @Test
    fun opensAtPageNumberOrTheFirstPage() {
        // page_number is 0-based: 1 opens the second page, which is the favourite and is 202 wide.
        val reader = openReader(1).get()
        assertEquals(1, reader.viewPager.currentItem)
        assertEquals("Spring issue", reader.supportActionBar!!.subtitle)
        assertEquals(R.drawable.ic_favorite, reader.barIcon(1))
        assertEquals(202, (reader.pageView().drawable as BitmapDrawable).bitmap.width)
        // Without page_number the reader opens at 0, and page 1 is not a favourite.
        val first = openReader().get()
        assertEquals(0, first.viewPager.currentItem)
        assertEquals(R.drawable.ic_favorite_no_selected, first.barIcon(1))
    }

    @Test
    fun favouriteFlipsAndSavesTheCurrentPage() {
        val reader = openReader(2).get()
        val db = (RuntimeEnvironment.getApplication() as MavenFlipApp).datasourcereadonly
        reader.select(R.id.nav_favorite)
        // The seeded issue gets dbId 1 in a fresh table, and list index 2 is page 3, which was
        // seeded with 0.
        assertEquals(1, db.getAllPage(1, true)[2].favority)
        assertEquals(R.drawable.ic_favorite, reader.barIcon(1))
        reader.select(R.id.nav_favorite)
        assertEquals(0, db.getAllPage(1, true)[2].favority)
        assertEquals(R.drawable.ic_favorite_no_selected, reader.barIcon(1))
    }

    @Test
    fun shareSendsMessageWithLinkToThePage() {
        val reader = openReader(2).get()
        reader.select(R.id.nav_share)
        // The share goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        val send = shadowOf(reader).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        // Position 2 is page number 3, pageId 103, which is appended to linkshare as ipg.
        assertEquals(reader.getString(R.string.otherMsg) + " https://example.com/read?issue=42&ipg=103",
                send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun modeInvertsPagesKeepsThePageAndSwapsTheIcon() {
        val reader = openReader(1).get()
        reader.select(R.id.nav_mode_view)
        // Switching mode rebuilds the pages but keeps the current position.
        assertEquals(1, reader.viewPager.currentItem)
        assertNotNull(reader.pageView().colorFilter)
        // Item 3 of the bar is the mode item, and its icon names the mode a tap would switch to.
        assertEquals(R.drawable.ic_normal_view_mode, reader.barIcon(3))
        reader.select(R.id.nav_mode_view)
        assertNull(reader.pageView().colorFilter)
        assertEquals(R.drawable.ic_night_mode, reader.barIcon(3))
    }

    @Test
    fun pagesChooserMovesTheReaderAndReloadsWithoutThumbnails() {
        val reader = openReader().get()
        reader.select(R.id.nav_choose_book)
        val tabs = reader.viewChoosePages!!.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout)
        val chooser = reader.viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
        assertEquals(2, tabs.tabCount)
        // The By page tab is first: one item per page.
        assertEquals(3, chooser.adapter!!.count)
        // Label "3" is position 2, because labels are position + 1.
        chooser.click("3")
        assertEquals(2, reader.viewPager.currentItem)
        // Page 3 has no thumbnail.
        val pages = chooser.adapter
        // The test waits 3.5 s of real time and drains the looper, then expects the chooser to
        // hold a new adapter instance.
        Thread.sleep(3500)
        idle()
        assertNotSame(pages, chooser.adapter)

        // The second tab lists the two index entries.
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(2, chooser.adapter!!.count)
        chooser.click("Editorial")
        // Editorial is on page 1, so the reader moves to 0.
        assertEquals(0, reader.viewPager.currentItem)
    }

    @Test
    fun tapTogglesBothBarsOrClosesTheChooser() {
        val reader = openReader().get()
        val bottomBar = reader.findViewById<View>(R.id.pagerPdfBottomBar)
        val content = reader.findViewById<View>(R.id.pagerPdfLayoutMain).layoutParams as ViewGroup.MarginLayoutParams
        // The reader starts in immersive sticky mode.
        assertNotEquals(0, reader.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        reader.tapPage()
        assertFalse(reader.supportActionBar!!.isShowing)
        assertEquals(View.GONE, bottomBar.visibility)
        // With the bottom bar hidden, the content keeps no bottom margin.
        assertEquals(0, content.bottomMargin)
        reader.tapPage()
        assertTrue(reader.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, bottomBar.visibility)
        // With the bar shown again, the content's margin equals the bar's height.
        assertEquals(bottomBar.height, content.bottomMargin)

        reader.select(R.id.nav_choose_book)
        // While the chooser is open, a tap closes it and leaves the bars shown instead of toggling
        // them.
        reader.tapPage()
        assertEquals(View.GONE, reader.viewChoosePages!!.visibility)
        assertTrue(reader.supportActionBar!!.isShowing)
    }

    /** Searches as the search dialog would, picks a result or goes back, and returns the reader's page. */
    private fun searchAndPick(query: String, matches: Int, pick: Int?): Int {
        val controller = openReader(1)
        val reader = controller.get()
        reader.select(R.id.nav_search)
        // Delivers ACTION_SEARCH to the running reader, which must then start SearchResultActivity
        // for a result.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
        val started = shadowOf(reader).nextStartedActivityForResult
        assertEquals(PdfViewActivity.SEARCH_RESULT, started.requestCode)
        // setup takes the result screen through create, start and resume.
        val results = Robolectric.buildActivity(SearchResultActivity::class.java, started.intent).setup().get()
        // The list is the content view's only child, put there by setContentView.
        val list = results.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(matches, list.adapter.count)
        // A back press leaves RESULT_CANCELED with no data.
        if (pick != null) shadowOf(list).performItemClick(pick) else results.onBackPressed()
        assertTrue(results.isFinishing)
        // Hands the result back to the reader as its activity result.
        shadowOf(reader).receiveResult(started.intent, shadowOf(results).resultCode, shadowOf(results).resultIntent)
        return reader.viewPager.currentItem
    }

    @Test
    fun searchListsMatchesCaseAsideAndThePickedOneMovesTheReader() {
        // Lower-case "e" matches Editorial only with case ignored, and it matches Interview too;
        // row 1 is Interview, page 3, so position 2.
        assertEquals(2, searchAndPick("e", 2, 1))
    }

    @Test
    fun searchWithoutMatchesLeavesTheReader() {
        // Nothing matches, so backing out leaves the reader on position 1.
        assertEquals(1, searchAndPick("sport", 0, null))
    }
}
