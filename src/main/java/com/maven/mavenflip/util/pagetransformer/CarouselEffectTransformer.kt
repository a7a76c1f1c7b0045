/*
 * Pager transformer that scales each page by its distance from the centre and pulls the neighbours
 * inward.
 */
package com.maven.mavenflip.util.pagetransformer

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.View

/** Shrinks the neighbours of the centred page and draws them partly under it. */
class CarouselEffectTransformer(context: Context) : ViewPager.PageTransformer {

    /**
     * 40 dp converted to pixels.
     */
    private val overlap = 40 * context.resources.displayMetrics.density

    override fun transformPage(view: View, position: Float) {
        // Position 0 gives 1, 0.5 gives 0.875, and ±1 or beyond gives 0.75.
        val scale = 1 - 0.25f * Math.min(Math.abs(position), 1f)
        view.scaleX = scale
        view.scaleY = scale
        // At position 1 the page shifts 40 dp left, under the centred one.
        view.translationX = -position * overlap
        // The centred page is drawn over its neighbours.
        view.translationZ = scale
    }
}
