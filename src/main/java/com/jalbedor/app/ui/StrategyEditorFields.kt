/*
 * Composable that lays out three labelled text inputs for name, description and goal. Each input
 * reads from its own MutableState and writes back to it, so the caller owns the values.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.HgInput

internal class StrategyEditorFields(
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val goal: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        HgLabel("策略名称")
        // Spacing is 6dp between a label and its input and 10dp between field groups.
        Spacer(Modifier.height(6.dp))
        // remember keeps one lambda across recompositions, so HgInput gets a stable callback; it
        // captures the MutableState from the first composition.
        val onNameChange = remember<(String) -> Unit> { { name.value = it } }
        HgInput(name.value, onNameChange, "例如：直播间保 ROI 稳定放量")
        Spacer(Modifier.height(10.dp))
        HgLabel("策略说明")
        Spacer(Modifier.height(6.dp))
        val onDescriptionChange = remember<(String) -> Unit> { { description.value = it } }
        HgInput(
            description.value,
            onDescriptionChange,
            "说明适用范围与核心方法"
        )
        Spacer(Modifier.height(10.dp))
        HgLabel("效果目标")
        Spacer(Modifier.height(6.dp))
        val onGoalChange = remember<(String) -> Unit> { { goal.value = it } }
        HgInput(
            goal.value,
            onGoalChange,
            "明确要优化的业务目标与边界"
        )
    }
}
