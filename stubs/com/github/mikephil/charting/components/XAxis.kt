// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

/**
 * The horizontal axis. Holds the label position (above or below) and the measured label size (stand-in for MPAndroidChart).
 */
class XAxis : AxisBase() {
    private var position = XAxisPosition.TOP

    /** The widest label of the visible range, in pixels; set by the renderer. */
    @JvmField
    var labelWidth = 0f

    /** The height of the label row, in pixels; set by the renderer. */
    @JvmField
    var labelHeight = 0f

    fun setPosition(position: XAxisPosition) {
        this.position = position
    }

    fun getPosition(): XAxisPosition = position

    /** Where the labels go: above or below the content area. */
    enum class XAxisPosition {
        TOP,
        BOTTOM,
    }
}
