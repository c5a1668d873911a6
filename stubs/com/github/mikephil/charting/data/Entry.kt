// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

/**
 * グラフ上の 1 点（x 位置と y 値）（MPAndroidChart の代役）。
 */
open class Entry(var x: Float, var y: Float) {
    override fun toString(): String = "Entry(x=$x, y=$y)"
}
