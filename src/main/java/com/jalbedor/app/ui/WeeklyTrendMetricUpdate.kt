/*
 * Writes the selected trend metric into shared Compose state, replacing the previous selection
 * each time it is invoked.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class WeeklyTrendMetricUpdate(
    private val metric: MutableState<TrendMetric>,
) : (TrendMetric) -> Unit {
    override fun invoke(selected: TrendMetric) {
        metric.value = selected
    }
}
