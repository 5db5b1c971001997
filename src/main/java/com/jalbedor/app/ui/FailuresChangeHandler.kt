/*
 * Stores each count it receives directly into the failures holder.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState

internal class FailuresChangeHandler(
    private val failures: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(count: Int) {
        failures.intValue = count
    }
}
