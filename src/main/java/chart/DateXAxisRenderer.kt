package chart

import android.graphics.Canvas
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * 日付ラベル用の横軸レンダラー。
 * ラベルに改行（例: "MAR 3\n2024"）があれば行ごとに下へ並べて描き、ラベル行の高さも行数分にする。
 * 1 行のラベルは標準のレンダラーと同じに描く。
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
