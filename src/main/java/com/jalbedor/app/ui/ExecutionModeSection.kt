/*
 * Shows the execution-mode picker: one chip per ExecutionMode entry, labelled with its label, then
 * a short hint text. The current mode lives in a MutableState owned by the caller. A selection
 * goes through ExecutionModeSelected, which updates that state and the prefs together.
 */
package com.jalbedor.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.Hg
import com.jalbedor.app.model.ExecutionMode

/**
 * The class holds no state of its own. Because execution.value is read during composition, the
 * chips recompose whenever the mode changes.
 */
internal class ExecutionModeSection(
    private val execution: MutableState<ExecutionMode>,
    private val prefs: SharedPreferences,
) {
    @Composable
    operator fun invoke() {
        // The chip matching execution.value shows as selected. Picking a chip updates that state
        // and saves the choice to prefs under "jalbedor.executionMode".
        HgChips(
            ExecutionMode.entries.map { it to it.label },
            execution.value,
            ExecutionModeSelected(prefs, execution),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "新建 Agent 会使用这里的执行模式。Chrome 插件模式仍需在 Desktop Local Gateway 中启动，云端快照不会把它显示为已连接。",
            fontSize = 12.sp,
            color = Hg.color.textTertiary,
        )
    }
}
