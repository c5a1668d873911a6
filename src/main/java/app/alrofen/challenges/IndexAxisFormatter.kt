package app.alrofen.challenges

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Axis formatter that maps each bar index to its label, or "0"
 * for indices beyond the label list.
 */
internal class IndexAxisFormatter(
    private val labels: List<String>,
) : ValueFormatter() {
    override fun getAxisLabel(
        value: Float,
        axis: AxisBase,
    ): String {
        val index = value.toInt()
        // Only the upper bound is checked, so a negative value still throws. With three labels,
        // index 5 shows "0".
        return if (index < labels.size) labels[index] else "0"
    }
}
