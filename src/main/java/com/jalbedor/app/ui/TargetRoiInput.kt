/*
 * Acts as a string callback storing each value verbatim in targetRoi state.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class TargetRoiInput(
    private val targetRoi: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        targetRoi.value = value
    }
}
