// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

/**
 * A marker built from a layout. Updates its content for each point the chart highlights and draws it there (stand-in for MPAndroidChart).
 */
open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context), IMarker {

    init {
        // The layout becomes the child of this view; the marker is drawn by the chart, not laid
        // out inside it, so it only needs its own measured size.
        LayoutInflater.from(context).inflate(layoutResource, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** By default the marker's top-left corner sits on the point. */
    override fun getOffset(): MPPointF = MPPointF(0f, 0f)

    /** Subclasses fill their views first, then call this to measure and lay out the marker. */
    override fun refreshContent(e: Entry, highlight: Highlight) {
        val spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        measure(spec, spec)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    override fun draw(canvas: Canvas, posX: Float, posY: Float) {
        val offset = getOffset()
        val saveId = canvas.save()
        canvas.translate(posX + offset.x, posY + offset.y)
        draw(canvas)
        canvas.restoreToCount(saveId)
    }
}
