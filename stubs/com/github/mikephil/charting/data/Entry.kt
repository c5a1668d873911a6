// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

/**
 * One point on the chart (x position and y value) (stand-in for MPAndroidChart).
 */
open class Entry(var x: Float, var y: Float) {
    override fun toString(): String = "Entry(x=$x, y=$y)"
}
