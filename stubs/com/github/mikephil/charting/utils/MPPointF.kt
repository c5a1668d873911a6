// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.utils

/**
 * 2 次元の点（ピクセル座標やオフセット）を表す小さな値クラス（MPAndroidChart の代役）。
 */
class MPPointF(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f)
