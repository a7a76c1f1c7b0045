/*
 * Shows an issue's pages in a swipeable pager, loading the issue, its publish record, pages and
 * indexes from the read-only datasource named by the intent extras. A bottom bar drives sharing,
 * favourite toggling, night mode, search through the system search dialog and a page chooser that
 * is inflated once from a ViewStub and then shown or hidden. Page fragments call back through
 * onTap, which either closes the chooser or toggles the action and bottom bars. Immersive flags
 * are reapplied whenever window focus changes. openData must run before openBar, because openBar
 * reads actualIssue.
 */
package com.maven.mavenflip

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import com.maven.mavenflip.adapter.PdfReaderAdapter
import com.maven.mavenflip.adapter.PdfReaderPagesAdapter
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.MavenFlipBaseActivity
import com.maven.mavenflip.util.pagetransformer.CarouselEffectTransformer
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer

import java.util.Timer
import java.util.TimerTask

class PdfViewActivity : MavenFlipBaseActivity(), PdfViewFragment.OnPdfReaderListener {

    companion object {
        /**
         * Request code passed to startActivityForResult in onNewIntent and matched in
         * onActivityResult.
         */
        const val SEARCH_RESULT = 9876
    }

    private lateinit var actualIssue: Issue
    /**
     * Read from the issue's publish record in openData and used only when building
     * PdfReaderPagesAdapter.
     */
    private lateinit var cd: String
    /**
     * Flipped by setModeView and handed to each PdfViewFragment as it attaches.
     */
    private var nightMode = false
    private lateinit var pages: List<Page>
    private lateinit var indexes: List<Index>
    private lateinit var listenerChoosePages: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Null until the first openChoosePages inflates the stub; after that the view is only switched
     * between VISIBLE and GONE, since a ViewStub can be inflated once.
     */
    var viewChoosePages: View? = null
    /**
     * Non-null while a delayed chooser reload is pending, so withoutImage schedules at most one
     * reload at a time.
     */
    var timerReaderPages: Timer? = null
    // Vistas
    internal val viewPager: ViewPager by lazy { findViewById<ViewPager>(R.id.pagerPdf) }
    private val bottomBar: BottomNavigationView by lazy { findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar) }
    private val viewStub: ViewStub by lazy { findViewById<ViewStub>(R.id.pagerPdfLayerChoosePages) }
    private val layoutMain: FrameLayout by lazy { findViewById<FrameLayout>(R.id.pagerPdfLayoutMain) }


    /**
     * The call order matters: openBar reads actualIssue, which openData sets, and the immersive
     * flags come last so that they replace the light-bar flags set in openBar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)

        openData()
        openBar()
        toggleImmersiveMode()
    }

    private fun openData() {
        // Missing extras throw here, so id_issue is required; containsKey tells an absent
        // page_number apart from page 0, since getInt returns 0 for both.
        val idIssue = intent.extras!!.getInt("id_issue")
        val pageNumber = if (intent.extras!!.containsKey("page_number"))
            intent.extras!!.getInt("page_number") else null

        val db = (applicationContext as MavenFlipApp).datasourcereadonly
        actualIssue = db.getIssue(idIssue)
        cd = db.getPublish(actualIssue.idPublish).cd

        pages = db.getAllPage(actualIssue.dbId, true)
        indexes = db.getAllIndex(idIssue)

        // Cargando el view Pager
        viewPager.adapter = PdfReaderAdapter(supportFragmentManager, pages)
        viewPager.setPageTransformer(true, DepthPageTransformer())
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Keeps the favourite icon in step with whichever page is shown.
            override fun onPageSelected(position: Int) {
                getFav(position)
            }
        })

        // The pager already starts on item 0 and reports no page change for it, so the icon is set
        // explicitly in both branches.
        if (pageNumber != null) {
            viewPager.setCurrentItem(pageNumber, true)
            getFav(pageNumber)
        } else {
            getFav(0)
        }
    }

    private fun openBar() {
        //Configurando el bottomSheetNavigationBar
        // The icons keep their own colours, which tell the states apart.
        bottomBar.itemIconTintList = null
        bottomBar.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                // Every bar item closes the chooser first; nav_choose_book then reopens it, which
                // also resyncs its page.
                closeChoosePages()
                when {
                    menuItem.itemId == R.id.nav_share -> openShare()
                    menuItem.itemId == R.id.nav_favorite -> {
                        // The flag is toggled and saved first, then the icon is redrawn from the
                        // new value.
                        setFav(viewPager.currentItem)
                        getFav(viewPager.currentItem)
                    }
                    menuItem.itemId == R.id.nav_mode_view -> setModeView()
                    menuItem.itemId == R.id.nav_search -> search()
                    menuItem.itemId == R.id.nav_choose_book -> openChoosePages()
                }
                // Returning true lets the bottom bar mark the tapped item as selected.
                return true
            }
        })
        // Barra de arriba
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // A null title gives an empty subtitle.
        if (actualIssue.titulo != null) {
            supportActionBar!!.subtitle = actualIssue.titulo
        } else {
            supportActionBar!!.subtitle = ""
        }
        supportActionBar!!.title = ""
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)))
        // These light-bar flags are replaced by toggleImmersiveMode, which writes
        // systemUiVisibility again right after onCreate calls openBar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary))
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
    }

    /**
     * SearchResultActivity reports the chosen page in page_number; if that extra is missing, the
     * pager stays on its current page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("Debug", "PDFVIEWACTIVITY::ACTIVITYRESULTkj $requestCode $resultCode")

        if (requestCode == SEARCH_RESULT && resultCode == Activity.RESULT_OK) {
            val pageNumber = data!!.getIntExtra("page_number", viewPager.currentItem)
            viewPager.currentItem = pageNumber
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The search dialog sends its query here, as this activity is singleTop.
        if (intent.action == Intent.ACTION_SEARCH) {
            val results = Intent(this, SearchResultActivity::class.java)
            results.putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY))
            startActivityForResult(results, SEARCH_RESULT)
        }
    }

    /**
     * Stores the issue in App.actualIssue, then opens the search dialog with an empty, preselected
     * query for this component; the query comes back through onNewIntent.
     */
    private fun search() {
        App.actualIssue = actualIssue
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchManager.startSearch("", true, componentName, null, false)
    }

    /**
     * Setting an adapter resets a ViewPager to item 0, so the current position is saved first and
     * restored afterwards. Menu item 3 shows the icon of the mode the next tap switches to.
     */
    private fun setModeView() {
        nightMode = !nightMode
        val posAc = viewPager.currentItem

        viewPager.adapter = PdfReaderAdapter(supportFragmentManager, pages)
        viewPager.currentItem = posAc

        if (nightMode) {
            bottomBar.menu.getItem(3).icon = ContextCompat.getDrawable(this, R.drawable.ic_normal_view_mode)
        } else {
            bottomBar.menu.getItem(3).icon = ContextCompat.getDrawable(this, R.drawable.ic_night_mode)
        }
    }

    /**
     * The first call inflates the chooser, registers the layout listener that positions it and
     * sets up its tabbed carousel. Later calls, including the one made on tab selection, only show
     * it and move it to the reader's current page.
     */
    private fun openChoosePages() {
        listenerChoosePages = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                calculateChoosePagesView()
            }
        }

        if (viewChoosePages == null) {
            viewChoosePages = viewStub.inflate()
            viewChoosePages!!.viewTreeObserver.addOnGlobalLayoutListener(listenerChoosePages)
            // Con esto se obtiene el Tab Layout
            val tabLayoutType = viewChoosePages!!.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout)

            tabLayoutType.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {}

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // The adapter is replaced to match the selected tab. The chooser is already
                    // inflated here, so openChoosePages then shows it and syncs its page.
                    val choosePagesViewPager = viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
                    choosePagesViewPager.adapter = getAdapterPages(tabLayoutType)
                    openChoosePages()
                }

            })

            val choosePagesViewPager = viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            // Unclipped children and a 5 px margin with three offscreen pages on each side let
            // neighbouring thumbnails show beside the centre one, as the carousel transformer
            // needs.
            choosePagesViewPager.clipChildren = false
            choosePagesViewPager.pageMargin = 5
            choosePagesViewPager.offscreenPageLimit = 3
            choosePagesViewPager.setPageTransformer(false, CarouselEffectTransformer(this))

            choosePagesViewPager.adapter = getAdapterPages(tabLayoutType)
            // The chooser opens on the page the reader is showing.
            choosePagesViewPager.currentItem = viewPager.currentItem

        } else {
            viewChoosePages!!.visibility = View.VISIBLE

            val choosePagesViewPager = viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            choosePagesViewPager.currentItem = viewPager.currentItem
        }
    }

    /**
     * Called by the page fragments: a tap while the chooser is visible only closes it.
     */
    override fun onTap() {
        if (viewChoosePages != null && viewChoosePages!!.visibility == View.VISIBLE) {
            closeChoosePages()
        } else {
            toggleBars()
        }
    }

    /**
     * Each PdfViewFragment receives this activity as its listener and the night-mode flag current
     * at attach time.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is PdfViewFragment) {
            fragment.setProperties(this, nightMode)
        }

    }

    /**
     * Reapplies the immersive flags every time focus changes, such as when the search dialog or
     * the share chooser closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        toggleImmersiveMode()
        Log.d("Debug", "onWindowFocusChanged::HERE")
    }

    private fun toggleBars() {
        if (supportActionBar!!.isShowing) {
            supportActionBar!!.hide()
            bottomBar.visibility = View.GONE

            // With the bottom bar gone, the content's bottom margin drops to 0; showing the bar
            // restores 55 dp, which is 110 px at density 2.0.
            layoutMain.setMargins(bottomMarginDp = 0)
        } else {
            supportActionBar!!.show()
            bottomBar.visibility = View.VISIBLE
            layoutMain.setMargins(bottomMarginDp = 55)
        }
    }

    private fun toggleImmersiveMode() {
        // The sticky immersive flag is added only when the SDK is at least JELLY_BEAN_MR2; both
        // branches hide navigation and go fullscreen.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.decorView.systemUiVisibility = flags
        Log.d("Debug", "IMMERSIVE MODE ON")
    }

    /**
     * Menu item 1 is the favourite button. Only a favority value of 1 counts as a favourite; any
     * other value shows the unselected icon.
     */
    private fun getFav(position: Int) {
        if (pages[position].favority == 1) {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite)
        } else {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_no_selected)
        }
    }

    /**
     * Flips 1 to 0 and any other value to 1 on the shared Page object, then writes the page
     * through the datasource, so getFav sees the new value at once.
     */
    private fun setFav(position: Int) {
        val actualPage = pages[position]
        actualPage.favority = if (actualPage.favority == 1) 0 else 1
        (applicationContext as MavenFlipApp).datasourcereadonly.updatePage(actualPage)
    }

    private fun openShare() {
        val actualPage = pages[viewPager.currentItem]
        // The page id is appended to the issue's share link: a link ending in ?id=7 with pageId 42
        // becomes ?id=7&ipg=42.
        val url = "${actualIssue.linkshare}&ipg=${actualPage.pageId}"

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, "${resources.getString(R.string.otherMsg)} $url")

        startActivity(Intent.createChooser(shareIntent, "Share using generico"))
    }

    /**
     * Tab 0 lists single pages and any other tab lists index entries; the listener it builds jumps
     * the main reader and schedules reloads while thumbnails are missing.
     */
    internal fun getAdapterPages(tabLayoutType: TabLayout): PdfReaderPagesAdapter {
        val type = if (tabLayoutType.selectedTabPosition == 0) {
            PdfReaderPagesAdapter.TypeView.ByPage
        } else {
            PdfReaderPagesAdapter.TypeView.ByIndex
        }

        val onMyPdfReaderListener = object : PdfReaderPagesAdapter.OnPdfReaderPagesListener {
            override fun onClick(position: Int) {
                // Tapping a thumbnail moves the main reader, whose page listener then updates the
                // favourite icon.
                viewPager.currentItem = position
            }

            // Reloads the page chooser once after a delay when page images are missing
            override fun withoutImage() {
                if (timerReaderPages == null) {
                    timerReaderPages = Timer("timerLoadPdf")
                    // The reload runs 3000 ms later on the timer's own thread, so the view work is
                    // posted to the UI thread.
                    timerReaderPages!!.schedule(object : TimerTask() {
                        override fun run() {
                            try {
                                runOnUiThread {
                                    // The timer is cancelled, ending its thread, and the field is
                                    // cleared before the new adapter is built. If images are still
                                    // missing, the new adapter can then schedule another reload.
                                    timerReaderPages!!.cancel()
                                    timerReaderPages = null
                                    val choosePagesViewPager = viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
                                    val position = choosePagesViewPager.currentItem
                                    // A fresh adapter is built for the same tab, and the chooser
                                    // keeps its position.
                                    choosePagesViewPager.adapter = getAdapterPages(tabLayoutType)
                                    choosePagesViewPager.currentItem = position
                                    Log.d("Debug", "withoutImage!!!")
                                }
                            } catch (e: Exception) {

                            }
                        }
                    }, 3000)
                }
            }
        }
        return PdfReaderPagesAdapter(this, pages, indexes, type, cd, onMyPdfReaderListener)
    }

    // Places the page chooser just above the bottom bar
    private fun calculateChoosePagesView() {
        // Uses whole-screen metrics, for example 1920 − 400 chooser − 150 bar − 10 gives y = 1360
        // px, leaving a 10 px gap above the bottom bar.
        val displayMetrics = Resources.getSystem().displayMetrics
        val y = displayMetrics.heightPixels - viewChoosePages!!.height - bottomBar.height - 10
        viewChoosePages!!.y = y.toFloat()
        // Removing the listener after the first pass keeps later layouts from moving the chooser
        // again.
        viewChoosePages!!.viewTreeObserver.removeOnGlobalLayoutListener(listenerChoosePages)
    }

    /**
     * Does nothing if the chooser was never inflated or is already hidden.
     */
    private fun closeChoosePages() {
        if (viewChoosePages != null && viewChoosePages!!.visibility == View.VISIBLE) {
            viewChoosePages!!.visibility = View.GONE
        }
    }

    /**
     * Only non-null arguments change a margin, each converted from dp; views whose layout params
     * carry no margins are left untouched.
     */
    fun View.setMargins(leftMarginDp: Int? = null, topMarginDp: Int? = null, rightMarginDp: Int? = null, bottomMarginDp: Int? = null) {
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            leftMarginDp?.run { params.leftMargin = this.dpToPx(context) }
            topMarginDp?.run { params.topMargin = this.dpToPx(context) }
            rightMarginDp?.run { params.rightMargin = this.dpToPx(context) }
            bottomMarginDp?.run { params.bottomMargin = this.dpToPx(context) }
            requestLayout()
        }
    }

    /**
     * Scales by the display density and truncates, so 55 at density 2.625 gives 144.375, which
     * becomes 144.
     */
    fun Int.dpToPx(context: Context): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics).toInt()
    }

    /**
     * Long taps from the page fragments are ignored.
     */
    override fun onLongTap() {}
}
