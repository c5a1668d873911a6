// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

/**
 * 棒グラフの 1 本（x 位置と棒の高さ）（MPAndroidChart の代役）。
 */
class BarEntry(x: Float, y: Float) : Entry(x, y)
