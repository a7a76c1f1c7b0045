/*
 * Owns the app's SQLite file and maps its four tables to model objects. Every read goes through
 * query. It binds one integer as the only argument, turns each cursor row into an object with a
 * lambda that reads columns by their position in the SELECT, and closes the cursor afterwards.
 * Pages link to an issue by its dbId. Index entries link to it by its id.
 */
package com.maven.mavenflip.util

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Publish

class DatabaseManager(context: Context) : SQLiteOpenHelper(context, "mavenflip.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // cd is the publishing house's folder under the app's files dir.
        db.execSQL("CREATE TABLE publish (id INTEGER PRIMARY KEY, cd TEXT)")
        db.execSQL("CREATE TABLE issue (dbId INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, " +
                "idPublish INTEGER, titulo TEXT, linkshare TEXT)")
        // number orders pages within an issue, and pageId also names the thumbnail file.
        db.execSQL("CREATE TABLE page (pageId INTEGER PRIMARY KEY, issueDbId INTEGER, " +
                "number INTEGER, favority INTEGER, path TEXT)")
        // page is the 1-based page number the entry leads to.
        db.execSQL("CREATE TABLE issue_index (idIssue INTEGER, title TEXT, page INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * first() throws NoSuchElementException when no issue has this id; if several match, the first
     * row returned wins.
     */
    fun getIssue(id: Int): Issue = query("SELECT dbId, id, idPublish, titulo, linkshare FROM issue WHERE id = ?", id) {
        Issue(it.getInt(0), it.getInt(1), it.getInt(2), it.getString(3), it.getString(4))
    }.first()

    /**
     * Throws NoSuchElementException when no publisher has this id.
     */
    fun getPublish(id: Int): Publish = query("SELECT id, cd FROM publish WHERE id = ?", id) {
        Publish(it.getInt(0), it.getString(1))
    }.first()

    /**
     * Pages come back in stored number order, not insertion order. E.g. rows inserted as 3, 1, 2
     * return 1, 2, 3 with asc.
     */
    fun getAllPage(dbId: Int, asc: Boolean): List<Page> =
            query("SELECT pageId, favority, path FROM page WHERE issueDbId = ? ORDER BY number " +
                    if (asc) "ASC" else "DESC", dbId) { Page(it.getInt(0), it.getInt(1), it.getString(2)) }

    /**
     * Sorted by page number, so lists built from it follow reading order.
     */
    fun getAllIndex(idIssue: Int): List<Index> =
            query("SELECT title, page FROM issue_index WHERE idIssue = ? ORDER BY page", idIssue) {
                Index(it.getString(0), it.getInt(1))
            }

    /**
     * Writes only favority. An unknown pageId changes no row and raises no error.
     */
    fun updatePage(page: Page) {
        val values = ContentValues()
        values.put("favority", page.favority)
        writableDatabase.update("page", values, "pageId = ?", arrayOf(page.pageId.toString()))
    }

    /**
     * List(count) moves the cursor to row i before each call to row, so the lambda always reads
     * the current row. use closes the cursor even if the lambda throws.
     */
    private fun <T> query(sql: String, id: Int, row: (Cursor) -> T): List<T> =
            readableDatabase.rawQuery(sql, arrayOf(id.toString())).use { cursor ->
                List(cursor.count) { cursor.moveToPosition(it); row(cursor) }
            }
}
