// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.highlight

/**
 * A point to highlight (x value and data set index) (stand-in for MPAndroidChart).
 */
class Highlight(val x: Float, val dataSetIndex: Int, val stackIndex: Int) {
    override fun toString(): String = "Highlight(x=$x, dataSetIndex=$dataSetIndex, stackIndex=$stackIndex)"
}
