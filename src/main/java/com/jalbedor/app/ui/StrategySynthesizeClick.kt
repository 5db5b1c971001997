/*
 * Builds a click handler that launches runStrategySynthesis in the given scope, passing every form
 * state through as is.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.store.AppStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call of the returned lambda launches its own coroutine, so repeated clicks start separate
 * synthesis runs.
 */
fun strategySynthesizeClick(
    scope: CoroutineScope,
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
): () -> Unit = {
    scope.launch {
        // The states are read inside runStrategySynthesis, so the request uses the values current
        // when the coroutine runs, not when the lambda was built.
        runStrategySynthesis(
            store,
            draft,
            synthesizing,
            goal,
            idea,
            mode,
            scene,
            tools,
            rationale,
            ratio,
            minBudget,
            tolerance,
            quota,
        )
    }
}
