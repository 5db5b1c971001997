/*
 * Builds an AgentDraft from the form's shared states and the three numeric values, then asks
 * AppStore to create a new agent or update an existing one. A null existing means create;
 * otherwise that agent is updated and its strategy parameters are carried into the draft. The
 * submitting flag covers the store call, the error state receives the store's message on failure,
 * and onFinish receives a confirmation text on success.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.ActionResult
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.AgentDraft
import com.jalbedor.app.model.BusinessMode
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore

/** 创建或保存当前 agent */
class SaveAgentAction(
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
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Marks the submission as in progress and clears any earlier error before the store is
        // called.
        submitting.value = true
        error.value = null
        // A live scene gives liveStream, any other scene gives productFeed. The strategy version
        // falls back to "1" if the store has no such strategy. The shop ID is empty when no
        // official account matches. An empty chase map is sent as null. Slots are serialized only
        // when the time plan was touched and not cleared.
        val draft = AgentDraft(
            name = name.value.trim(),
            platform = "douyin",
            scene = scene.value,
            businessMode = if (scene.value == SceneType.live) BusinessMode.liveStream else BusinessMode.productFeed,
            executionMode = execution.value,
            strategyId = strategyId.value,
            strategyVersion = store.strategy(strategyId.value)?.version?.toString() ?: "1",
            strategyName = strategyName.value,
            browserInstanceId = if (execution.value == ExecutionMode.officialApi) "official_api" else "",
            shopId = store.officialAccounts.firstOrNull { it.id == accountId.value }?.shopId ?: "",
            adAccountId = accountId.value,
            targetId = planId.value,
            targetRoi = roiValue,
            breakEvenRoi = breakValue,
            budgetLimit = budgetValue,
            chaseMaterials = chase.value.takeIf { it.isNotEmpty() },
            operationMode = operation.value,
            raceEnabled = race.value,
            viralScaleEnabled = viral.value,
            includeTimePlan = timeTouched.value,
            timePlanSlotsJson = if (!clearTime.value && timeTouched.value) slotsJson(slots.value) else null,
            existingStrategyParameters = existing?.strategyParametersJson,
        )
        // createAgent's result is turned into an ActionResult with its ok and message, so both
        // branches give the same type.
        val result = if (existing == null) store.createAgent(draft).let { ActionResult(it.ok, it.message) } else store.updateAgent(existing, draft)
        // The flag is reset before branching, so it ends false on both success and failure.
        submitting.value = false
        if (result.ok) {
            onFinish(if (existing == null) "Agent 已创建并加入调度" else "Agent 参数已更新")
        } else {
            error.value = result.message
        }
    }
}
