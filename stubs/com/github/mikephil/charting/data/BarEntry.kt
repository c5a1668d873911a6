// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

/**
 * One bar of a bar chart (x position and bar height) (stand-in for MPAndroidChart).
 */
class BarEntry(x: Float, y: Float) : Entry(x, y)
