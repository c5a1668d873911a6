// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

/**
 * The vertical axis. Knows which side, left or right, it is on (stand-in for MPAndroidChart).
 */
class YAxis(private val axisDependency: AxisDependency = AxisDependency.LEFT) : AxisBase() {
    /** The side the axis belongs to. */
    enum class AxisDependency {
        LEFT,
        RIGHT,
    }
}
