/*
 * Handles a chosen execution mode by setting the shared Compose state and then persisting the
 * mode's raw value.
 */
package com.jalbedor.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.ExecutionMode

internal class ExecutionModeSelected(
    private val prefs: SharedPreferences,
    private val execution: MutableState<ExecutionMode>,
) : (ExecutionMode) -> Unit {
    override fun invoke(mode: ExecutionMode) {
        execution.value = mode
        // apply() writes to disk asynchronously, so the UI thread is not blocked.
        prefs.edit().putString("jalbedor.executionMode", mode.raw).apply()
    }
}
