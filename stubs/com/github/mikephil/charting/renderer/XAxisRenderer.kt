// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.renderer

import android.graphics.Canvas
import android.graphics.Paint
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Places the horizontal axis ticks and draws the labels, axis line and grid lines (stand-in for MPAndroidChart).
 * Labels are drawn as one line.
 */
open class XAxisRenderer(
    protected val viewPortHandler: ViewPortHandler,
    protected val xAxis: XAxis,
    protected val transformer: Transformer,
) {
    private val axisLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun getPaintAxisLabels(): Paint = axisLabelPaint

    /**
     * Works out the label positions for the visible value range [min, max]: multiples of the
     * granularity, thinned out so that no more than the axis label count are drawn. Then measures
     * the labels.
     */
    open fun computeAxis(min: Float, max: Float) {
        val granularity = if (xAxis.getGranularity() > 0f) xAxis.getGranularity() else 1f
        val first = ceil(min / granularity) * granularity
        var count = if (max >= first) floor((max - first) / granularity).toInt() + 1 else 0
        var step = granularity
        if (count > xAxis.getLabelCount()) {
            step = granularity * ceil(count.toFloat() / xAxis.getLabelCount())
            count = floor((max - first) / step).toInt() + 1
        }
        // 0f + x turns a -0.0 from ceil into 0.0, so formatters see plain indexes.
        xAxis.entries = FloatArray(count) { i -> 0f + (first + i * step) }
        computeSize()
    }

    /** Measures the widest label and the label row height of the current label positions. */
    protected open fun computeSize() {
        applyLabelStyle()
        var widest = 0f
        for (value in xAxis.entries) {
            widest = maxOf(widest, axisLabelPaint.measureText(labelAt(value)))
        }
        xAxis.labelWidth = widest
        xAxis.labelHeight = lineHeight()
    }

    /** The axis formatter's text for a label position. */
    protected fun labelAt(value: Float): String {
        return xAxis.getValueFormatter().getAxisLabel(value, xAxis)
    }

    /** The height of one line of label text, in pixels. */
    protected fun lineHeight(): Float {
        val metrics = axisLabelPaint.fontMetrics
        return metrics.descent - metrics.ascent
    }

    /** Draws the label of each position that falls inside the content area. */
    open fun renderAxisLabels(c: Canvas) {
        if (!xAxis.isEnabled()) {
            return
        }
        applyLabelStyle()
        val top = if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            viewPortHandler.contentBottom() + xAxis.getYOffset()
        } else {
            viewPortHandler.contentTop() - xAxis.getYOffset() - xAxis.labelHeight
        }
        // Centred horizontally on the position, hanging down from the top of the label row.
        val anchor = MPPointF(0.5f, 0f)
        for (value in xAxis.entries) {
            val x = transformer.getPixelForValues(value, 0f).x
            if (viewPortHandler.isInBoundsX(x)) {
                drawLabel(c, labelAt(value), x, top, anchor, 0f)
            }
        }
    }

    /**
     * Draws one label line. The anchor is the fraction of the text box that sits on (x, y):
     * (0.5, 0) puts the middle of the top edge there. A non-zero angle turns the text about (x, y).
     */
    protected open fun drawLabel(c: Canvas, formattedLabel: String, x: Float, y: Float, anchor: MPPointF, angleDegrees: Float) {
        val width = axisLabelPaint.measureText(formattedLabel)
        val metrics = axisLabelPaint.fontMetrics
        val left = x - anchor.x * width
        val top = y - anchor.y * lineHeight()
        val saveId = c.save()
        if (angleDegrees != 0f) {
            c.rotate(angleDegrees, x, y)
        }
        c.drawText(formattedLabel, left, top - metrics.ascent, axisLabelPaint)
        c.restoreToCount(saveId)
    }

    /** Draws the axis line along the side that carries the labels, if it is enabled. */
    open fun renderAxisLine(c: Canvas) {
        if (!xAxis.isEnabled() || !xAxis.isDrawAxisLineEnabled()) {
            return
        }
        linePaint.color = xAxis.getTextColor()
        val y = if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) viewPortHandler.contentBottom() else viewPortHandler.contentTop()
        c.drawLine(viewPortHandler.contentLeft(), y, viewPortHandler.contentRight(), y, linePaint)
    }

    /** Draws a vertical grid line at each label position, if grid lines are enabled. */
    open fun renderGridLines(c: Canvas) {
        if (!xAxis.isEnabled() || !xAxis.isDrawGridLinesEnabled()) {
            return
        }
        linePaint.color = xAxis.getTextColor()
        linePaint.alpha = 60
        for (value in xAxis.entries) {
            val x = transformer.getPixelForValues(value, 0f).x
            if (viewPortHandler.isInBoundsX(x)) {
                c.drawLine(x, viewPortHandler.contentTop(), x, viewPortHandler.contentBottom(), linePaint)
            }
        }
        linePaint.alpha = 255
    }

    private fun applyLabelStyle() {
        axisLabelPaint.color = xAxis.getTextColor()
        axisLabelPaint.textSize = xAxis.getTextSize()
        axisLabelPaint.typeface = xAxis.getTypeface()
        axisLabelPaint.textAlign = Paint.Align.LEFT
    }
}
