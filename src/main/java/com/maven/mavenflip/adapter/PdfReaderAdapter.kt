/*
 * Feeds the reader's pager one PdfViewFragment per page, in list order. The state adapter may
 * destroy off-screen fragments and later rebuild them through getItem from the page's path.
 */
package com.maven.mavenflip.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.maven.mavenflip.PdfViewFragment
import com.maven.mavenflip.model.Page

class PdfReaderAdapter(fragmentManager: FragmentManager, private val pages: List<Page>) :
        FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment = PdfViewFragment.newInstance(pages[position])

    override fun getCount() = pages.size
}
