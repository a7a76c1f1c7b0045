/*
 * Reads the query from the launching intent and keeps the current issue's index entries whose
 * title holds it, ignoring case. It lists them as "title (page)", e.g. "Editorial (1)". Picking a
 * row returns RESULT_OK with a 0-based page_number and finishes. Leaving by back returns the
 * default cancelled result with no data.
 */
package com.maven.mavenflip

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.maven.mavenflip.util.MavenFlipBaseActivity

/** Lists the index entries of the issue being read that hold the query, and returns the one picked. */
class SearchResultActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing query becomes empty, and every title contains the empty string, so then all
        // entries are listed.
        val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
        val db = (applicationContext as MavenFlipApp).datasourcereadonly
        // Entries are looked up by the issue's id, not its dbId.
        val found = db.getAllIndex(App.actualIssue.id).filter { it.title.contains(query, ignoreCase = true) }

        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, found.map { "${it.title} (${it.page})" })
        list.setOnItemClickListener { _, _, position, _ ->
            // Index pages are 1-based; the reader's positions start at 0.
            setResult(Activity.RESULT_OK, Intent().putExtra("page_number", found[position].page - 1))
            finish()
        }
        setContentView(list)
    }
}
