// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

/**
 * 凡例。有効なとき、名前のあるデータセットを色の四角と名前で並べる（MPAndroidChart の代役）。
 */
class Legend : ComponentBase()
