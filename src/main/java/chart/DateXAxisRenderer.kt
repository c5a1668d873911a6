package chart

import android.graphics.Canvas
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * X axis renderer for date labels.
 * A label with line breaks (e.g. "MAR 3\n2024") is drawn line under line, and the label row is sized for all lines.
 * A one-line label is drawn as by the standard renderer.
 */
class DateXAxisRenderer(
    viewPortHandler: ViewPortHandler,
    xAxis: XAxis,
    transformer: Transformer,
) : XAxisRenderer(viewPortHandler, xAxis, transformer) {

    /** Sizes the label row for the label with the most lines. */
    override fun computeSize() {
        super.computeSize()
        var lines = 1
        var widest = 0f
        for (value in xAxis.entries) {
            val parts = labelAt(value).split('\n')
            lines = maxOf(lines, parts.size)
            for (part in parts) {
                widest = maxOf(widest, getPaintAxisLabels().measureText(part))
            }
        }
        xAxis.labelWidth = widest
        xAxis.labelHeight = lineHeight() * lines
    }

    /** Draws each line of the label under the one before it. */
    override fun drawLabel(c: Canvas, formattedLabel: String, x: Float, y: Float, anchor: MPPointF, angleDegrees: Float) {
        val lineHeight = lineHeight()
        for ((index, line) in formattedLabel.split('\n').withIndex()) {
            super.drawLabel(c, line, x, y + index * lineHeight, anchor, angleDegrees)
        }
    }
}
