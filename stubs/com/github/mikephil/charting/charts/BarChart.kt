// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight

/**
 * A bar chart. Draws each point as a bar of width barWidth centered on x (stand-in for MPAndroidChart).
 */
class BarChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : BarLineChartBase<BarData>(context, attrs, defStyle) {

    private var fitBars = false
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Widens the x range by half a bar on each side, so the outer bars are shown whole. */
    fun setFitBars(enabled: Boolean) {
        fitBars = enabled
    }

    fun isFitBarsEnabled(): Boolean = fitBars

    override fun xRangePadding(data: BarData): Float = if (fitBars) data.getBarWidth() / 2f else 0f

    override fun drawData(canvas: Canvas, data: BarData) {
        for (set in data.getDataSets()) {
            barPaint.color = set.getColor()
            for (i in 0 until set.getEntryCount()) {
                canvas.drawRect(barLeft(set.getEntryForIndex(i), data), barTop(set.getEntryForIndex(i)),
                    barRight(set.getEntryForIndex(i), data), barBottom(), barPaint)
            }
        }
    }

    // A dark shade with the set's highlight alpha over each highlighted bar.
    override fun drawHighlights(canvas: Canvas, data: BarData, highs: Array<Highlight>) {
        for (highlight in highs) {
            if (highlight.dataSetIndex < 0 || highlight.dataSetIndex >= data.getDataSetCount()) {
                continue
            }
            val set = data.getDataSetByIndex(highlight.dataSetIndex)
            val entry = getEntryForHighlight(highlight) ?: continue
            barPaint.color = Color.BLACK
            barPaint.alpha = set.getHighLightAlpha()
            canvas.drawRect(barLeft(entry, data), barTop(entry), barRight(entry, data), barBottom(), barPaint)
        }
    }

    private fun barLeft(entry: Entry, data: BarData): Float {
        return pixelX(entry.x - data.getBarWidth() / 2f)
    }

    private fun barRight(entry: Entry, data: BarData): Float {
        return pixelX(entry.x + data.getBarWidth() / 2f)
    }

    private fun barTop(entry: Entry): Float = pixelFor(entry)[1]

    private fun barBottom(): Float = pixelFor(Entry(0f, baseY()))[1]

    private fun pixelX(x: Float): Float = pixelFor(Entry(x, 0f))[0]
}
