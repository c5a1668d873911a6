// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/**
 * 折れ線グラフのデータ（MPAndroidChart の代役）。
 */
class LineData(vararg dataSets: ILineDataSet) : ChartData<ILineDataSet>(*dataSets)
