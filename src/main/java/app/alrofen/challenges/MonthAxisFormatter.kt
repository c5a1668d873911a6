/*
 * Builds a chart x-axis label from a yyyyMM key picked by the truncated float value. Appending
 * "010000" makes a twelve-digit key for the first of that month at midnight, which is parsed with
 * keyFormat. The result is monthFormat, a line break and the year, upper-cased, or "" if parsing
 * fails.
 */
package app.alrofen.challenges

import app.analytics.parseDate
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

/** Formats x-axis labels from yyyyMM keys as month and year. */
internal class MonthAxisFormatter(
    private val labels: List<String>,
    private val fragment: ChallengeDashboardFragment,
) : ValueFormatter() {
    override fun getAxisLabel(
        value: Float,
        axis: AxisBase,
    ): String {
        val index = value.toInt()
        val key = labels[index]
        val date = parseDate("${key}010000", fragment.keyFormat) ?: return ""
        return "${fragment.monthFormat.format(date)}\n${key.substring(0, 4)}".uppercase()
    }
}
