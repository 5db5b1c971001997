/*
 * Writes the cumulative flag into shared Compose state, so composables reading that state
 * recompose with the new value.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class WeeklyTrendCumulativeUpdate(
    private val cumulative: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        cumulative.value = value
    }
}
