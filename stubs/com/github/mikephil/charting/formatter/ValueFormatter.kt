// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

/**
 * Formats values as text for display (stand-in for MPAndroidChart).
 * Axis labels also go through getFormattedValue by default.
 */
open class ValueFormatter {
    /** Whole numbers show without a fraction, other values as Float.toString gives them. */
    open fun getFormattedValue(value: Float): String {
        val whole = value.toInt()
        return if (whole.toFloat() == value) whole.toString() else value.toString()
    }

    /** The label of an axis tick at the given value. */
    open fun getAxisLabel(value: Float, axis: AxisBase): String {
        return getFormattedValue(value)
    }
}
