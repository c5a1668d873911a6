// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.utils

import android.content.res.Resources

/**
 * Unit conversion helpers for chart drawing (stand-in for MPAndroidChart).
 */
object Utils {
    /** Converts a dp value to pixels using the device's screen density. */
    @JvmStatic
    fun convertDpToPixel(dp: Float): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }
}
