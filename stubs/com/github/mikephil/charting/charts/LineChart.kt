// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.Utils

/**
 * A line chart. Joins each data set's points with lines and draws a small circle on each point (stand-in for MPAndroidChart).
 */
class LineChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : BarLineChartBase<LineData>(context, attrs, defStyle) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun drawData(canvas: Canvas, data: LineData) {
        for (set in data.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue
            }
            linePaint.color = set.getColor()
            linePaint.strokeWidth = set.getLineWidth()
            circlePaint.color = set.getColor()
            val radius = set.getLineWidth() + Utils.convertDpToPixel(1.5f)
            val path = Path()
            for (i in 0 until set.getEntryCount()) {
                val point = pixelFor(set.getEntryForIndex(i))
                if (i == 0) path.moveTo(point[0], point[1]) else path.lineTo(point[0], point[1])
            }
            canvas.drawPath(path, linePaint)
            for (i in 0 until set.getEntryCount()) {
                val point = pixelFor(set.getEntryForIndex(i))
                canvas.drawCircle(point[0], point[1], radius, circlePaint)
            }
        }
    }

    // A vertical line through each highlighted point, unless its set turns indicators off.
    override fun drawHighlights(canvas: Canvas, data: LineData, highs: Array<Highlight>) {
        for (highlight in highs) {
            if (highlight.dataSetIndex < 0 || highlight.dataSetIndex >= data.getDataSetCount()) {
                continue
            }
            val set = data.getDataSetByIndex(highlight.dataSetIndex)
            if (!set.isHighlightIndicatorsEnabled()) {
                continue
            }
            val entry = getEntryForHighlight(highlight) ?: continue
            val x = pixelFor(entry)[0]
            linePaint.color = set.getColor()
            linePaint.strokeWidth = Utils.convertDpToPixel(1f)
            canvas.drawLine(x, viewPortHandler.contentTop(), x, viewPortHandler.contentBottom(), linePaint)
        }
    }
}
