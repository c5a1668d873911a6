// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/**
 * Line chart data (stand-in for MPAndroidChart).
 */
class LineData(vararg dataSets: ILineDataSet) : ChartData<ILineDataSet>(*dataSets)
