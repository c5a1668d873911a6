package app.alrofen.challenges

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Axis formatter that maps each bar index to its label, or "0"
 * for indices beyond the label list.
 */
internal class IndexFallbackAxisFormatter(
    private val labels: List<String>,
) : ValueFormatter() {
    override fun getAxisLabel(
        value: Float,
        axis: AxisBase,
    ): String {
        val index = value.toInt()
        // Truncation maps 1.7 to labels[1]. Indices at or past the size show "0"; negative ones
        // throw.
        return if (index < labels.size) labels[index] else "0"
    }
}
