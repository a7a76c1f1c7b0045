/*
 * Pager transformer: the page moving off stays opaque, and pages beyond one width are hidden.
 */
package com.maven.mavenflip.util.pagetransformer

import android.support.v4.view.ViewPager
import android.view.View

/** Slides the page that leaves; the one below it fades in and grows. */
class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        // True only for the page to the right, while it comes in.
        val below = position > 0f && position < 1f
        // E.g. position 0.5 gives alpha 0.5.
        view.alpha = if (below) 1 - position else if (Math.abs(position) > 1f) 0f else 1f
        // Holds the page below in place against the pager's scroll.
        view.translationX = if (below) view.width * -position else 0f
        // E.g. position 0.5 gives 0.75 + 0.125 = 0.875; position 0 gives full size.
        val scale = if (below) 0.75f + 0.25f * (1 - position) else 1f
        view.scaleX = scale
        view.scaleY = scale
    }
}
