/*
 * Stores each minute value it receives directly into the interval holder.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState

internal class IntervalChangeHandler(
    private val interval: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(minutes: Int) {
        interval.intValue = minutes
    }
}
