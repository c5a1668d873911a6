// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

import android.graphics.Canvas
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

/**
 * A marker drawn over the highlighted point (stand-in for MPAndroidChart).
 */
interface IMarker {
    /** Where the marker sits relative to the point, in pixels. */
    fun getOffset(): MPPointF

    /** Called before drawing with the entry and highlight the marker is shown for. */
    fun refreshContent(e: Entry, highlight: Highlight)

    /** Draws the marker for the point at pixel position (posX, posY). */
    fun draw(canvas: Canvas, posX: Float, posY: Float)
}
