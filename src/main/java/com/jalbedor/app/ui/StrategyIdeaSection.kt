/*
 * Renders the strategy idea block: a titled input bound to the idea holder, a button that starts
 * AI synthesis, and the AI rationale once one exists. All state lives in MutableState holders
 * owned by the caller, so this function only reads them and passes them on to handlers. The
 * synthesis click handler gets the scope, store, draft and every form holder. The rationale block
 * appears as soon as its holder turns non-null.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.store.AppStore

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun StrategyIdeaSection(
    mode: MutableState<StrategyMode>,
    idea: MutableState<String>,
    synthesizing: MutableState<Boolean>,
    scope: CoroutineScope,
    store: AppStore,
    draft: StrategyDraft,
    goal: MutableState<String>,
    scene: MutableState<SceneType>,
    tools: MutableState<Set<String>>,
    rationaleState: MutableState<String?>,
    ratio: MutableState<String>,
    minBudget: MutableState<String>,
    tolerance: MutableState<String>,
    quota: MutableState<String>,
) {
    // The subtitle depends on the current mode: humanAi gets its own hint, and every other mode
    // shares a second one.
    HgSectionTitle(
        "投放思路",
        if (mode.value == StrategyMode.humanAi) "AI 会据此起草动作与参数" else "AI 会据此理解你的偏好"
    )
    Spacer(Modifier.height(8.dp))
    // This handler is remembered without keys, so it keeps the first idea holder it was given.
    // Callers must pass the same holder on every recomposition.
    HgInput(
        idea.value,
        remember { strategyIdeaChange(idea) },
        "例如：晚间高峰放量，ROI 低于保本线立即降速"
    )
    Spacer(Modifier.height(8.dp))
    // The click handler is built anew on each recomposition instead of being remembered, so it
    // always captures the holders passed in this call.
    HgButton(
        "让 AI 梳理动作与参数",
        Modifier,
        HgButtonKind.secondary,
        true,
        synthesizing.value,
        true,
        strategySynthesizeClick(
            scope,
            store,
            draft,
            synthesizing,
            goal,
            idea,
            mode,
            scene,
            tools,
            rationaleState,
            ratio,
            minBudget,
            tolerance,
            quota
        )
    )
    // Reading the holder once into a local lets the null check smart-cast it to String for the
    // Text below.
    val rationale = rationaleState.value
    if (rationale != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            "AI 建议",
            color = Hg.color.accentText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(rationale, color = Hg.color.textSecondary, fontSize = 13.sp)
    }

}
