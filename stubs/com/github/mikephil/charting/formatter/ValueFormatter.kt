// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

/**
 * 値を表示用の文字列にする書式（MPAndroidChart の代役）。
 * 軸ラベルも既定では getFormattedValue を通る。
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
