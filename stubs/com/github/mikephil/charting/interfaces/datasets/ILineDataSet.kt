// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.Entry

/**
 * A line chart data set (stand-in for MPAndroidChart).
 */
interface ILineDataSet : IDataSet<Entry> {
    /** Line width in pixels. */
    fun getLineWidth(): Float

    fun isHighlightIndicatorsEnabled(): Boolean
}
