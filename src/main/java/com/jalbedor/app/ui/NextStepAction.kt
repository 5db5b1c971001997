package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jalbedor.app.model.BusinessMode
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.Strategy
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.store.AppStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NextStepAction(
    private val steps: List<String>,
    private val scope: CoroutineScope,
    private val stepDelegate: MutableIntState,
    private val draft: StrategyDraft,
    private val existing: Strategy?,
    private val store: AppStore,
    private val onFinish: (String) -> Unit,
    private val savingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val nameDelegate: MutableState<String>,
    private val descriptionDelegate: MutableState<String>,
    private val goalDelegate: MutableState<String>,
    private val ideaDelegate: MutableState<String>,
    private val modeDelegate: MutableState<StrategyMode>,
    private val sceneDelegate: MutableState<SceneType>,
    private val operationDelegate: MutableState<String>,
    private val toolsDelegate: MutableState<Set<String>>,
    private val ratioDelegate: MutableState<String>,
    private val minBudgetDelegate: MutableState<String>,
    private val toleranceDelegate: MutableState<String>,
    private val quotaDelegate: MutableState<String>,
    private val intervalDelegate: MutableIntState,
    private val failuresDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Every step before the last only advances. With an empty step list, lastIndex is -1, so
        // the first call saves.
        if (step < steps.lastIndex) {
            step += 1
        } else {
            // Last step: fill the draft from the form and save it
            scope.launch {
                // The saving flag goes up and any earlier error is cleared before the save starts,
                // so an old message does not stay visible during a retry.
                saving = true
                error = null
                // Only the name is trimmed. The other text fields are stored exactly as typed.
                draft.name = name.trim()
                draft.description = description
                draft.goal = goal
                draft.humanIdea = humanIdea
                draft.mode = mode
                draft.scene = scene
                // Only the live scene maps to liveStream. Every other scene is saved as
                // productFeed.
                draft.businessMode =
                    if (scene == SceneType.live) BusinessMode.liveStream else BusinessMode.productFeed
                draft.operationMode = operation
                draft.toolAllowlist = allowTools.toList()
                // Empty or unparseable input falls back to a fixed default. For example, a ratio
                // of "abc" or "" becomes 0.2, and a min budget of "" becomes 500.0.
                draft.parameterValues = mapOf(
                    "budgetIncrementRatio" to (ratio.toDoubleOrNull() ?: 0.2),
                    "minBudgetIncrement" to (minBudget.toDoubleOrNull() ?: 500.0),
                    "roiTolerance" to (tolerance.toDoubleOrNull() ?: 0.1),
                    "chaseBudgetQuota" to (quota.toDoubleOrNull() ?: 5.0),
                )
                draft.checkIntervalMinutes = checkInterval
                draft.maxConsecutiveFailures = failures
                // A null existing strategy creates a new one. Otherwise the strategy with the same
                // id is updated from this draft.
                val result = if (existing == null) store.createStrategy(draft) else store.updateStrategy(existing.id, draft)
                // Saving is cleared whether or not the save succeeds. On failure onFinish is not
                // called, and the store's message is shown as the error.
                saving = false
                if (result.ok) onFinish(if (existing == null) "策略已保存" else "策略修改已保存") else error = result.message
            }
        }
    }

    private var step: Int
        get() = stepDelegate.intValue
        set(value) {
            stepDelegate.intValue = value
        }
    private var saving: Boolean
        get() = savingDelegate.value
        set(value) {
            savingDelegate.value = value
        }
    private var error: String?
        get() = errorDelegate.value
        set(value) {
            errorDelegate.value = value
        }
    private val name: String
        get() = nameDelegate.value
    private val description: String
        get() = descriptionDelegate.value
    private val goal: String
        get() = goalDelegate.value
    private val humanIdea: String
        get() = ideaDelegate.value
    private val mode: StrategyMode
        get() = modeDelegate.value
    private val scene: SceneType
        get() = sceneDelegate.value
    private val operation: String
        get() = operationDelegate.value
    private val allowTools: Set<String>
        get() = toolsDelegate.value
    private val ratio: String
        get() = ratioDelegate.value
    private val minBudget: String
        get() = minBudgetDelegate.value
    private val tolerance: String
        get() = toleranceDelegate.value
    private val quota: String
        get() = quotaDelegate.value
    private val checkInterval: Int
        get() = intervalDelegate.intValue
    private val failures: Int
        get() = failuresDelegate.intValue
}
