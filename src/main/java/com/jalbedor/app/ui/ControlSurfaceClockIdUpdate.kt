/*
 * Stores each chosen clock id into the shared Compose state, replacing whatever id it held before.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class ControlSurfaceClockIdUpdate(
    private val clockId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        clockId.value = id
    }
}
