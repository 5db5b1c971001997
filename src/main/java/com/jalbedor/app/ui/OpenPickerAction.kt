/*
 * Callback that sets the shared picking flag true when invoked.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

/** 打开选择器 */
class OpenPickerAction(
    private val picking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { picking.value = true }
}
