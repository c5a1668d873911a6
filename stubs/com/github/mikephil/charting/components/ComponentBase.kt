// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.utils.Utils

/**
 * Settings shared by axes, legend and description (shown or not, text color, size and typeface, vertical offset) (stand-in for MPAndroidChart).
 */
abstract class ComponentBase {
    private var enabled = true
    private var textColor = Color.BLACK
    private var textSize = Utils.convertDpToPixel(10f)
    private var typeface: Typeface? = null
    private var yOffset = Utils.convertDpToPixel(5f)

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean = enabled

    fun setTextColor(color: Int) {
        textColor = color
    }

    fun getTextColor(): Int = textColor

    /** The size is given in dp (6 to 24) and kept in pixels. */
    fun setTextSize(size: Float) {
        textSize = Utils.convertDpToPixel(size.coerceIn(6f, 24f))
    }

    fun getTextSize(): Float = textSize

    fun setTypeface(typeface: Typeface?) {
        this.typeface = typeface
    }

    fun getTypeface(): Typeface? = typeface

    /** The gap between the content area and the component's text, given in dp. */
    fun setYOffset(offset: Float) {
        yOffset = Utils.convertDpToPixel(offset)
    }

    fun getYOffset(): Float = yOffset
}
