// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.utils

import android.content.res.Resources

/**
 * グラフ描画で使う単位換算の補助（MPAndroidChart の代役）。
 */
object Utils {
    /** dp 値を端末の画面密度でピクセルに換算する。 */
    @JvmStatic
    fun convertDpToPixel(dp: Float): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }
}
