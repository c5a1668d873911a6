package app.alrofen.ui

import android.content.Context
import android.widget.TextView
import app.alrofen.R
import app.analytics.formatElapsed
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

/**
 * Marker for the "time per play" line chart.
 * Shows that play's time (seconds) as elapsed time (e.g. 12:05) above the highlighted point.
 */
class TimeEvolutionChartMarker(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

    private val timeView: TextView = findViewById(R.id.chart_marker_time)

    /** The entry's y value is the seconds of that play. */
    override fun refreshContent(e: Entry, highlight: Highlight) {
        timeView.text = formatElapsed(e.y.toInt())
        super.refreshContent(e, highlight)
    }

    // Centred above the point, so the label does not cover the line.
    override fun getOffset(): MPPointF {
        return MPPointF(-(width / 2f), -height.toFloat())
    }
}
