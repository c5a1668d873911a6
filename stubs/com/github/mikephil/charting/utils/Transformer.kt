// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.utils

/**
 * Converts between data values and pixel coordinates (stand-in for MPAndroidChart).
 * Maps the visible x and y ranges linearly onto the content area.
 */
class Transformer(private val viewPortHandler: ViewPortHandler) {
    private var xMin = 0f
    private var xRange = 1f
    private var yMin = 0f
    private var yRange = 1f

    /**
     * Sets the value window shown in the content area: x from xMin over xRange, y from yMin over
     * yRange. Empty ranges are widened to 1 so no division by zero can happen.
     */
    fun prepareMatrix(xMin: Float, xRange: Float, yMin: Float, yRange: Float) {
        this.xMin = xMin
        this.xRange = if (xRange > 0f) xRange else 1f
        this.yMin = yMin
        this.yRange = if (yRange > 0f) yRange else 1f
    }

    /** Converts value pairs (x0, y0, x1, y1, ...) to pixel pairs in place. */
    fun pointValuesToPixel(pts: FloatArray) {
        var i = 0
        while (i + 1 < pts.size) {
            pts[i] = pixelX(pts[i])
            pts[i + 1] = pixelY(pts[i + 1])
            i += 2
        }
    }

    /** The pixel position of one value pair. */
    fun getPixelForValues(x: Float, y: Float): MPPointF {
        return MPPointF(pixelX(x), pixelY(y))
    }

    private fun pixelX(x: Float): Float {
        return viewPortHandler.contentLeft() + (x - xMin) / xRange * viewPortHandler.contentWidth()
    }

    // Larger values sit higher, so y grows upwards from the bottom of the content area.
    private fun pixelY(y: Float): Float {
        return viewPortHandler.contentBottom() - (y - yMin) / yRange * viewPortHandler.contentHeight()
    }
}
