/*
 * Drives the multi-step agent form: each call either moves the shared step counter forward or,
 * once it has reached 3, launches SaveAgentAction in the given coroutine scope with this object's
 * store, numeric values, existing agent, finish callback and form state holders. The step counter
 * and all MutableState holders are shared with whoever built this object, so edits made on the
 * form are what the save reads.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be passed wherever a no-argument callback is expected,
 * such as a button's click handler.
 */
internal class AgentCreateStepAction(
    private val scope: CoroutineScope,
    private val step: MutableIntState,
    private val store: AppStore,
    private val roiValue: Double,
    private val breakValue: Double,
    private val budgetValue: Double,
    private val existing: Agent?,
    private val onFinish: (String) -> Unit,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val name: MutableState<String>,
    private val scene: MutableState<SceneType>,
    private val execution: MutableState<ExecutionMode>,
    private val strategyId: MutableState<String>,
    private val strategyName: MutableState<String>,
    private val accountId: MutableState<String>,
    private val planId: MutableState<String>,
    private val chase: MutableState<Map<String, String>>,
    private val operation: MutableState<String>,
    private val race: MutableState<Boolean>,
    private val viral: MutableState<Boolean>,
    private val timeTouched: MutableState<Boolean>,
    private val clearTime: MutableState<Boolean>,
    private val slots: MutableState<List<TimeSlot>>,
) : () -> Unit {
    // Advances to the next step, or submits the agent on the last one.
    override fun invoke() {
        // Steps 0 to 2 only increment, so from step 2 one call moves to 3 and the next call
        // submits; each call made while the step is 3 or higher launches its own save coroutine.
        if (step.intValue < 3) step.intValue++ else
            scope.launch {
                // State holders are passed rather than their values, so SaveAgentAction reads the
                // form when it runs and can write submitting and error back.
                SaveAgentAction(
                    store,
                    roiValue,
                    breakValue,
                    budgetValue,
                    existing,
                    onFinish,
                    submitting,
                    error,
                    name,
                    scene,
                    execution,
                    strategyId,
                    strategyName,
                    accountId,
                    planId,
                    chase,
                    operation,
                    race,
                    viral,
                    timeTouched,
                    clearTime,
                    slots,
                )()
            }
    }
}
