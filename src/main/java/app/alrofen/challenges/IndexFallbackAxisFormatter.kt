package app.alrofen.challenges

import chartaxis.ChartAxis
import chartformat.AxisLabelFormatter

/**
 * Axis formatter that maps each bar index to its label, or "0"
 * for indices beyond the label list.
 */
internal class IndexFallbackAxisFormatter(
    private val labels: List<String>,
) : AxisLabelFormatter() {
    override fun formatLabel(
        value: Float,
        axis: ChartAxis,
    ): String {
        val index = value.toInt()
        // Truncation maps 1.7 to labels[1]. Indices at or past the size show "0"; negative ones
        // throw.
        return if (index < labels.size) labels[index] else "0"
    }
}
