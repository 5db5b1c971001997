/*
 * Acts as the strategy editor's "next" action, called once per tap. Before the last step, a call
 * moves the step index forward by one. On the last step, it launches a coroutine that copies every
 * form value into the shared StrategyDraft and then creates or updates the strategy through
 * AppStore. Each form value is read through a private getter over its Compose state holder, so
 * every call uses the values current at that moment. The saving flag and the error text are
 * written around the store call, and success is reported through onFinish.
 */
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
    private val stepState: MutableIntState,
    private val draft: StrategyDraft,
    private val existing: Strategy?,
    private val store: AppStore,
    private val onFinish: (String) -> Unit,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val goalState: MutableState<String>,
    private val ideaState: MutableState<String>,
    private val modeState: MutableState<StrategyMode>,
    private val sceneState: MutableState<SceneType>,
    private val operationState: MutableState<String>,
    private val toolsState: MutableState<Set<String>>,
    private val ratioState: MutableState<String>,
    private val minBudgetState: MutableState<String>,
    private val toleranceState: MutableState<String>,
    private val quotaState: MutableState<String>,
    private val intervalState: MutableIntState,
    private val failuresState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // With three steps, lastIndex is 2, so calls move the step from 0 to 1 to 2, and the call
        // made at 2 saves. If steps is empty, lastIndex is -1, so the first call saves at once.
        if (step < steps.lastIndex) {
            step += 1
        } else {
            // Last step: fill the draft from the form and save it
            scope.launch {
                // The saving flag stays true until the store call returns, and the old error is
                // cleared so a past failure message does not stay on screen after a retry.
                saving = true
                error = null
                // Only the name is trimmed; the description, goal and idea texts are stored
                // exactly as typed.
                draft.name = name.trim()
                draft.description = description
                draft.goal = goal
                draft.humanIdea = humanIdea
                draft.mode = mode
                draft.scene = scene
                // The business mode is not a separate field but follows from the scene: live maps
                // to liveStream, and any other scene maps to productFeed.
                draft.businessMode =
                    if (scene == SceneType.live) BusinessMode.liveStream else BusinessMode.productFeed
                draft.operationMode = operation
                draft.toolAllowlist = allowTools.toList()
                // Each numeric field is typed text, and empty or unparsable text falls back to a
                // fixed default. For example, a ratio of "abc" becomes 0.2, while "0.35" stays
                // 0.35.
                draft.parameterValues = mapOf(
                    "budgetIncrementRatio" to (ratio.toDoubleOrNull() ?: 0.2),
                    "minBudgetIncrement" to (minBudget.toDoubleOrNull() ?: 500.0),
                    "roiTolerance" to (tolerance.toDoubleOrNull() ?: 0.1),
                    "chaseBudgetQuota" to (quota.toDoubleOrNull() ?: 5.0),
                )
                draft.checkIntervalMinutes = checkInterval
                draft.maxConsecutiveFailures = failures
                // The same draft object, changed in place above, is passed on; a null existing
                // means create, otherwise the update is keyed by existing.id.
                val result = if (existing == null) store.createStrategy(draft) else store.updateStrategy(existing.id, draft)
                // The saving flag is reset whether the result is ok or not.
                saving = false
                // Creation and update report different messages, and a failure shows
                // result.message in the error state instead of calling onFinish.
                if (result.ok) onFinish(if (existing == null) "策略已保存" else "策略修改已保存") else error = result.message
            }
        }
    }

    /**
     * Writes go back to stepState, so the step change is visible to whatever reads that shared
     * state.
     */
    private var step: Int
        get() = stepState.intValue
        set(value) {
            stepState.intValue = value
        }
    private var saving: Boolean
        get() = savingState.value
        set(value) {
            savingState.value = value
        }
    private var error: String?
        get() = errorState.value
        set(value) {
            errorState.value = value
        }
    /**
     * These read-only getters read the state at call time, so the values saved are the ones
     * current when the last step runs.
     */
    private val name: String
        get() = nameState.value
    private val description: String
        get() = descriptionState.value
    private val goal: String
        get() = goalState.value
    private val humanIdea: String
        get() = ideaState.value
    private val mode: StrategyMode
        get() = modeState.value
    private val scene: SceneType
        get() = sceneState.value
    private val operation: String
        get() = operationState.value
    private val allowTools: Set<String>
        get() = toolsState.value
    private val ratio: String
        get() = ratioState.value
    private val minBudget: String
        get() = minBudgetState.value
    private val tolerance: String
        get() = toleranceState.value
    private val quota: String
        get() = quotaState.value
    private val checkInterval: Int
        get() = intervalState.intValue
    private val failures: Int
        get() = failuresState.intValue
}
