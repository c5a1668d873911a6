package app.alrofen.challenges

import app.analytics.parseDate
import chartaxis.ChartAxis
import chartformat.AxisLabelFormatter

/** Formats x-axis labels from yyyyMM keys as month and year. */
internal class MonthYearAxisFormatter(
    private val labels: List<String>,
    private val fragment: ChallengeDashboardFragment,
) : AxisLabelFormatter() {
    override fun formatLabel(
        value: Float,
        axis: ChartAxis,
    ): String {
        val index = value.toInt()
        val key = labels[index]
        val date = parseDate("${key}010000", fragment.formatYmdHm) ?: return ""
        // The month is shown over the key's first four characters, e.g. 202403 gives the month
        // name, then 2024, all uppercased.
        return "${fragment.formatDisplayM.format(date)}\n${key.substring(0, 4)}".uppercase()
    }
}
