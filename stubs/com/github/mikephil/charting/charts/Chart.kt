// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.IMarker
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * The common part of chart views (stand-in for MPAndroidChart).
 * Holds the given data, x axis, legend, description, marker and highlights; with no data, draws the "no data" text.
 */
abstract class Chart<T : ChartData<*>> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    val xAxis = XAxis()
    val legend = Legend()
    val description = Description()
    val viewPortHandler = ViewPortHandler()

    private var chartData: T? = null
    private var noDataText = "No chart data available."
    private var extraTopOffset = 0f
    private var extraBottomOffset = 0f
    private var highlightPerTapEnabled = true
    private var marker: IMarker? = null
    private var highlighted: Array<Highlight>? = null

    private val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = Utils.convertDpToPixel(12f)
        color = Color.DKGRAY
    }

    /** Sets the data to show (null shows the no-data text) and drops any highlight. */
    open fun setData(data: T?) {
        chartData = data
        highlighted = null
        invalidate()
    }

    fun getData(): T? = chartData

    fun setNoDataText(text: String) {
        noDataText = text
    }

    fun getNoDataText(): String = noDataText

    fun setNoDataTextColor(color: Int) {
        infoPaint.color = color
    }

    fun setNoDataTextTypeface(typeface: Typeface?) {
        infoPaint.typeface = typeface
    }

    /** One of the chart's paints, chosen by its PAINT_ constant. */
    fun getPaint(which: Int): Paint {
        return when (which) {
            PAINT_INFO -> infoPaint
            else -> throw IllegalArgumentException("No paint with id $which")
        }
    }

    /** Extra room above the content, given in dp. */
    fun setExtraTopOffset(offset: Float) {
        extraTopOffset = Utils.convertDpToPixel(offset)
    }

    fun getExtraTopOffset(): Float = extraTopOffset

    /** Extra room below the content, given in dp. */
    fun setExtraBottomOffset(offset: Float) {
        extraBottomOffset = Utils.convertDpToPixel(offset)
    }

    fun getExtraBottomOffset(): Float = extraBottomOffset

    /** Kept as given; the stand-in highlights only what highlightValues is given. */
    fun setHighlightPerTapEnabled(enabled: Boolean) {
        highlightPerTapEnabled = enabled
    }

    /** The marker drawn on each highlighted entry. */
    fun setMarker(marker: IMarker?) {
        this.marker = marker
    }

    fun getMarker(): IMarker? = marker

    /** Hardware layer when enabled, software layer otherwise. */
    fun setHardwareAccelerationEnabled(enabled: Boolean) {
        setLayerType(if (enabled) LAYER_TYPE_HARDWARE else LAYER_TYPE_SOFTWARE, null)
    }

    /** Highlights the given entries (null or empty clears every highlight). */
    fun highlightValues(highs: Array<Highlight>?) {
        highlighted = if (highs.isNullOrEmpty()) null else highs
        invalidate()
    }

    fun getHighlighted(): Array<Highlight>? = highlighted

    /** The entry a highlight points at: the one with its x in its data set, if any. */
    fun getEntryForHighlight(highlight: Highlight): Entry? {
        val data = chartData ?: return null
        if (highlight.dataSetIndex < 0 || highlight.dataSetIndex >= data.getDataSetCount()) {
            return null
        }
        val set = data.getDataSetByIndex(highlight.dataSetIndex)
        for (i in 0 until set.getEntryCount()) {
            val entry = set.getEntryForIndex(i)
            if (entry.x == highlight.x) {
                return entry
            }
        }
        return null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = chartData
        if (data == null || data.getEntryCount() == 0) {
            if (noDataText.isNotEmpty()) {
                val metrics = infoPaint.fontMetrics
                val baseline = height / 2f - (metrics.ascent + metrics.descent) / 2f
                canvas.drawText(noDataText, width / 2f, baseline, infoPaint)
            }
            return
        }
        drawChart(canvas, data)
    }

    /** Draws a chart that has entries. */
    protected abstract fun drawChart(canvas: Canvas, data: T)

    companion object {
        /** The paint of the no-data text. */
        const val PAINT_INFO = 7
    }
}
