/*
 * Builds a chart x-axis label. The float value is truncated to an index into labels, and that
 * yyyyMMddHHmm key is parsed with the dashboard's keyFormat. The result is the dashboard's
 * dayFormat text, a line break and the key's first four characters, all upper-cased, or "" if
 * parsing fails.
 */
package app.alrofen.challenges

import app.analytics.parseDate
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

/** Formats x-axis labels from yyyyMMddHHmm keys as month-day and year. */
internal class DayAxisFormatter(
    private val labels: List<String>,
    private val fragment: ChallengeDashboardFragment,
) : ValueFormatter() {
    override fun getAxisLabel(
        value: Float,
        axis: AxisBase,
    ): String {
        val index = value.toInt()
        val key = labels[index]
        val date = parseDate(key, fragment.keyFormat) ?: return ""
        return "${fragment.dayFormat.format(date)}\n${key.substring(0, 4)}".uppercase()
    }
}
