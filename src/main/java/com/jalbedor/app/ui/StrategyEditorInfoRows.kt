/*
 * Renders a read-only summary of the strategy being edited: a heading, an explanatory text and
 * five label/value rows. Its values come from the same kinds of state holders the editor form
 * writes to. Each value is read through a private getter during composition, so Compose redraws
 * the summary when any of those states change. Nothing here writes back to state.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgInfoRow
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyMode

internal class StrategyEditorInfoRows(
    private val nameState: MutableState<String>,
    private val modeState: MutableState<StrategyMode>,
    private val sceneState: MutableState<SceneType>,
    private val toolsState: MutableState<Set<String>>,
    private val intervalState: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("执行前仿真", color = Hg.color.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("保存后策略进入云端。人机协同模式会标记为已在本机确认，不会在这里发起真实投放。", color = Hg.color.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // A blank or whitespace-only name shows the placeholder text. A name with spaces around it
        // is shown untrimmed here, although the save step trims it.
        HgInfoRow("名称", name.ifBlank { "未填写" })
        HgInfoRow("模式", mode.label)
        HgInfoRow("场景", scene.shortLabel())
        // Only the number of allowed tools is shown, not their names; three selected tools display
        // as "3 个".
        HgInfoRow("动作", "${allowTools.size} 个")
        // The interval is shown as the raw stored minute count, with no conversion.
        HgInfoRow("检查间隔", "$checkInterval 分钟")
    }

    /**
     * These getters are read during composition, so a change to any of these states redraws the
     * rows.
     */
    private val name: String
        get() = nameState.value
    private val mode: StrategyMode
        get() = modeState.value
    private val scene: SceneType
        get() = sceneState.value
    private val allowTools: Set<String>
        get() = toolsState.value
    private val checkInterval: Int
        get() = intervalState.intValue
}
