// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

/**
 * A data set for bar charts (stand-in for MPAndroidChart).
 */
class BarDataSet(values: List<BarEntry>?, label: String?) : DataSet<BarEntry>(values, label), IBarDataSet {
    private var highLightAlpha = 120

    /** Alpha (0-255) of the shade over a highlighted bar; 0 shows no shade. */
    fun setHighLightAlpha(alpha: Int) {
        highLightAlpha = alpha.coerceIn(0, 255)
    }

    override fun getHighLightAlpha(): Int = highLightAlpha
}
