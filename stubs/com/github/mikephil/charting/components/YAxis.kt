// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

/**
 * 縦軸。左右どちらの軸かを持つ（MPAndroidChart の代役）。
 */
class YAxis(private val axisDependency: AxisDependency = AxisDependency.LEFT) : AxisBase() {

    fun getAxisDependency(): AxisDependency = axisDependency

    /** The side the axis belongs to. */
    enum class AxisDependency {
        LEFT,
        RIGHT,
    }
}
