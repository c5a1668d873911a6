/*
 * Turns a chart x value into a label. The value is truncated to an index into labels, and that
 * yyyyMM key gets "010000" added so keyFormat can parse it as the month's first day. The result is
 * monthFormat text over the key's four-digit year, upper-cased, or "" if the key cannot be parsed.
 */
package app.alrofen.challenges

import app.analytics.parseDate
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

/** Formats x-axis labels from yyyyMM keys as month and year. */
internal class MonthYearAxisFormatter(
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
