/*
 * Sends one synthesis request to the store built from the current goal, idea, mode, scene and
 * tools plus the draft's model provider and name. The rationale and any returned tuning parameters
 * are then written back into the caller's form states. The synthesizing flag is set before the
 * call and cleared after it returns.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.store.AppStore

suspend fun runStrategySynthesis(
    store: AppStore,
    draft: StrategyDraft,
    synthesizing: MutableState<Boolean>,
    goal: MutableState<String>,
    idea: MutableState<String>,
    mode: MutableState<StrategyMode>,
    scene: MutableState<SceneType>,
    tools: MutableState<Set<String>>,
    rationale: MutableState<String?>,
    ratio: MutableState<String>,
    minBudget: MutableState<String>,
    tolerance: MutableState<String>,
    quota: MutableState<String>,
) {
    synthesizing.value = true
    val result = store.synthesize(
        goal.value,
        idea.value,
        draft.modelProvider,
        draft.modelName,
        mode.value,
        scene.value,
        tools.value.toList(),
    )
    synthesizing.value = false
    // The rationale is overwritten on every run, including with null.
    rationale.value = result.rationale
    // 只回填结果中给出的参数，其余输入保持不变
    if (result.parameters.isNotEmpty()) {
        // Each value is stored as its toString text, so a number 0.2 becomes "0.2"; a missing key
        // leaves its field as the user typed it.
        result.parameters["budgetIncrementRatio"]
            ?.let { ratio.value = it.toString() }
        result.parameters["minBudgetIncrement"]
            ?.let { minBudget.value = it.toString() }
        result.parameters["roiTolerance"]
            ?.let { tolerance.value = it.toString() }
        result.parameters["chaseBudgetQuota"]
            ?.let { quota.value = it.toString() }
    }
}
