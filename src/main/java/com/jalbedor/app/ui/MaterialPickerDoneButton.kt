/*
 * Renders the material picker's done link, which hands the current working selection to onSave.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.MaterialPickerDoneButton(
    onSave: (Map<String, String>) -> Unit,
    working: MutableState<Map<String, String>>,
) {
    // Keyed on onSave only; the lambda reads working.value at click time, so later selection
    // changes still reach onSave.
    val onClick = remember(onSave) { { onSave(working.value) } }
    HgLink("完成", onClick)
}
