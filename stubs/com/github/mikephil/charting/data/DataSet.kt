// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IDataSet
import com.github.mikephil.charting.utils.Utils

/**
 * The common part of data sets: the points and how they are drawn (color, value label display and format) (stand-in for MPAndroidChart).
 */
abstract class DataSet<T : Entry>(values: List<T>?, label: String?) : IDataSet<T> {
    private val entries: List<T> = values ?: emptyList()
    private var color = Color.rgb(140, 234, 255)
    private var drawValues = true
    private var valueTextColor = Color.BLACK
    private var valueTextSize = Utils.convertDpToPixel(17f)
    private var valueTypeface: Typeface? = null
    private var valueFormatter: ValueFormatter? = null

    /** The entries as given, in their order. */
    fun getValues(): List<T> = entries

    override fun getEntryCount(): Int = entries.size

    override fun getEntryForIndex(index: Int): T = entries[index]

    override fun getXMin(): Float = entries.minOfOrNull { it.x } ?: 0f

    override fun getXMax(): Float = entries.maxOfOrNull { it.x } ?: 0f

    override fun getYMin(): Float = entries.minOfOrNull { it.y } ?: 0f

    override fun getYMax(): Float = entries.maxOfOrNull { it.y } ?: 0f

    fun setColor(color: Int) {
        this.color = color
    }

    override fun getColor(): Int = color

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }

    override fun isDrawValuesEnabled(): Boolean = drawValues

    fun setValueTextColor(color: Int) {
        valueTextColor = color
    }

    override fun getValueTextColor(): Int = valueTextColor

    /** The size is given in dp and kept in pixels. */
    fun setValueTextSize(size: Float) {
        valueTextSize = Utils.convertDpToPixel(size)
    }

    override fun getValueTextSize(): Float = valueTextSize

    fun setValueTypeface(typeface: Typeface?) {
        valueTypeface = typeface
    }

    override fun getValueTypeface(): Typeface? = valueTypeface

    fun setValueFormatter(formatter: ValueFormatter?) {
        valueFormatter = formatter
    }

    /** Without a formatter of its own the set uses the plain number formatter. */
    override fun getValueFormatter(): ValueFormatter = valueFormatter ?: DEFAULT_FORMATTER

    private companion object {
        val DEFAULT_FORMATTER = ValueFormatter()
    }
}
