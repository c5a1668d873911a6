// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Axis settings (label format, spacing and count, axis and grid lines, room at both ends, minimum) (stand-in for MPAndroidChart).
 */
abstract class AxisBase : ComponentBase() {
    private var valueFormatter: ValueFormatter? = null
    private var granularity = 1f
    private var labelCount = 6
    private var drawAxisLine = true
    private var drawGridLines = true
    private var spaceMin = 0f
    private var spaceMax = 0f
    private var axisMinimum = 0f
    private var customAxisMin = false

    /** The values at which labels are drawn; filled by the renderer for the visible range. */
    @JvmField
    var entries: FloatArray = FloatArray(0)

    fun setValueFormatter(formatter: ValueFormatter?) {
        valueFormatter = formatter
    }

    /** The formatter given by the app, or a plain number formatter. */
    fun getValueFormatter(): ValueFormatter = valueFormatter ?: DEFAULT_FORMATTER

    /** The smallest step between two labels, in axis units. */
    fun setGranularity(granularity: Float) {
        this.granularity = granularity
    }

    fun getGranularity(): Float = granularity

    /** The most labels drawn at once (at least 1). */
    fun setLabelCount(count: Int) {
        labelCount = count.coerceAtLeast(1)
    }

    fun getLabelCount(): Int = labelCount

    fun setDrawAxisLine(enabled: Boolean) {
        drawAxisLine = enabled
    }

    fun isDrawAxisLineEnabled(): Boolean = drawAxisLine

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }

    fun isDrawGridLinesEnabled(): Boolean = drawGridLines

    /** Extra room before the smallest value, in axis units. */
    fun setSpaceMin(space: Float) {
        spaceMin = space
    }

    fun getSpaceMin(): Float = spaceMin

    /** Extra room after the largest value, in axis units. */
    fun setSpaceMax(space: Float) {
        spaceMax = space
    }

    fun getSpaceMax(): Float = spaceMax

    /** Fixes the lower end of the axis instead of taking it from the data. */
    fun setAxisMinimum(min: Float) {
        customAxisMin = true
        axisMinimum = min
    }

    fun isAxisMinCustom(): Boolean = customAxisMin

    fun getAxisMinimum(): Float = axisMinimum

    private companion object {
        val DEFAULT_FORMATTER = ValueFormatter()
    }
}
