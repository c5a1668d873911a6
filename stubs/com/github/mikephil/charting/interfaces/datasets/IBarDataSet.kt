// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.BarEntry

/**
 * A bar chart data set (stand-in for MPAndroidChart).
 */
interface IBarDataSet : IDataSet<BarEntry> {
    /** Alpha (0-255) of the shade laid over a highlighted bar. */
    fun getHighLightAlpha(): Int
}
