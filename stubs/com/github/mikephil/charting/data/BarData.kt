// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

/**
 * Bar chart data. Holds the bar width in x-axis units (stand-in for MPAndroidChart).
 */
class BarData(vararg dataSets: IBarDataSet) : ChartData<IBarDataSet>(*dataSets) {
    private var barWidth = 0.85f

    /** The bar width in x units: 1 fills the whole gap between two neighbouring x values. */
    fun setBarWidth(width: Float) {
        barWidth = width
    }

    fun getBarWidth(): Float = barWidth
}
