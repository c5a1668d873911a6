package app.alrofen.challenges

import chartaxis.ChartAxis
import chartformat.AxisLabelFormatter

/**
 * Axis formatter that maps each bar index to its label, or "0"
 * for indices beyond the label list.
 */
internal class IndexAxisFormatter(
    private val labels: List<String>,
) : AxisLabelFormatter() {
    override fun formatLabel(
        value: Float,
        axis: ChartAxis,
    ): String {
        val index = value.toInt()
        // Only the upper bound is checked, so a negative value still throws. With three labels,
        // index 5 shows "0".
        return if (index < labels.size) labels[index] else "0"
    }
}
