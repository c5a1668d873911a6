package app.alrofen.challenges

import app.analytics.parseDate
import chartaxis.ChartAxis
import chartformat.AxisLabelFormatter

/** Formats x-axis labels from yyyyMMddHHmm keys as month-day and year. */
internal class DayAxisFormatter(
    private val labels: List<String>,
    private val fragment: ChallengeDashboardFragment,
) : AxisLabelFormatter() {
    override fun formatLabel(
        value: Float,
        axis: ChartAxis,
    ): String {
        // The value is truncated, so 2.9 reads labels[2]. A negative or too-large index throws
        // instead of falling back.
        val index = value.toInt()
        val key = labels[index]
        val date = parseDate(key, fragment.formatYmdHm) ?: return ""
        return "${fragment.formatDisplayMd.format(date)}\n${key.substring(0, 4)}".uppercase()
    }
}
