// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IDataSet

/**
 * The data for one chart (a collection of data sets) (stand-in for MPAndroidChart).
 */
abstract class ChartData<T : IDataSet<out Entry>>(vararg dataSets: T) {
    private val sets: List<T> = dataSets.toList()

    fun getDataSets(): List<T> = sets

    fun getDataSetCount(): Int = sets.size

    fun getDataSetByIndex(index: Int): T = sets[index]

    /** The number of entries over all sets. */
    fun getEntryCount(): Int = sets.sumOf { it.getEntryCount() }

    fun getXMin(): Float = nonEmpty().minOfOrNull { it.getXMin() } ?: 0f

    fun getXMax(): Float = nonEmpty().maxOfOrNull { it.getXMax() } ?: 0f

    fun getYMin(): Float = nonEmpty().minOfOrNull { it.getYMin() } ?: 0f

    fun getYMax(): Float = nonEmpty().maxOfOrNull { it.getYMax() } ?: 0f

    // Empty sets would pull the ranges towards 0, so they are left out.
    private fun nonEmpty(): List<T> = sets.filter { it.getEntryCount() > 0 }
}
