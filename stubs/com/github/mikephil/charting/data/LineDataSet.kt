// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.Utils

/**
 * A data set for line charts (stand-in for MPAndroidChart).
 */
class LineDataSet(values: List<Entry>?, label: String?) : DataSet<Entry>(values, label), ILineDataSet {
    private var lineWidth = Utils.convertDpToPixel(1f)
    private var drawHighlightIndicators = true

    /** The width is given in dp (0.2 to 10) and kept in pixels. */
    fun setLineWidth(width: Float) {
        lineWidth = Utils.convertDpToPixel(width.coerceIn(0.2f, 10f))
    }

    override fun getLineWidth(): Float = lineWidth

    /** Whether a highlighted point gets a vertical indicator line. */
    fun setDrawHighlightIndicators(enabled: Boolean) {
        drawHighlightIndicators = enabled
    }

    override fun isHighlightIndicatorsEnabled(): Boolean = drawHighlightIndicators
}
