// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.utils

import android.graphics.RectF

/**
 * Holds the whole chart size and the inner rectangle the data is drawn in (the content area) (stand-in for MPAndroidChart).
 */
class ViewPortHandler {
    private val contentRect = RectF()
    private var chartWidth = 0f
    private var chartHeight = 0f

    /** Stores the size of the whole chart view in pixels. */
    fun setChartDimens(width: Float, height: Float) {
        chartWidth = width
        chartHeight = height
    }

    /** Places the content area inside the chart, leaving the given margins around it. */
    fun restrainViewPort(offsetLeft: Float, offsetTop: Float, offsetRight: Float, offsetBottom: Float) {
        val right = maxOf(offsetLeft, chartWidth - offsetRight)
        val bottom = maxOf(offsetTop, chartHeight - offsetBottom)
        contentRect.set(offsetLeft, offsetTop, right, bottom)
    }

    fun getContentRect(): RectF = contentRect

    fun contentLeft(): Float = contentRect.left

    fun contentRight(): Float = contentRect.right

    fun contentTop(): Float = contentRect.top

    fun contentBottom(): Float = contentRect.bottom

    fun contentWidth(): Float = contentRect.width()

    fun contentHeight(): Float = contentRect.height()

    fun getChartWidth(): Float = chartWidth

    fun getChartHeight(): Float = chartHeight

    /** True when a pixel x lies inside the content area (one pixel of slack for rounding). */
    fun isInBoundsX(x: Float): Boolean {
        return x >= contentRect.left - 1f && x <= contentRect.right + 1f
    }
}
