// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.utils

/**
 * A small value class for a 2D point (pixel coordinates or offsets) (stand-in for MPAndroidChart).
 */
class MPPointF(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f)
