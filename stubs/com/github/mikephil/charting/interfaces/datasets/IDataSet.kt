// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.interfaces.datasets

import android.graphics.Typeface
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Read access to a data set, used by the chart for drawing (stand-in for MPAndroidChart).
 */
interface IDataSet<T : Entry> {
    fun getEntryCount(): Int

    fun getEntryForIndex(index: Int): T

    fun getXMin(): Float

    fun getXMax(): Float

    fun getYMin(): Float

    fun getYMax(): Float

    fun getColor(): Int

    fun isDrawValuesEnabled(): Boolean

    fun getValueTextColor(): Int

    fun getValueTextSize(): Float

    fun getValueTypeface(): Typeface?

    fun getValueFormatter(): ValueFormatter
}
