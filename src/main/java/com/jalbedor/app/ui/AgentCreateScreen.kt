/*
 * Runs a four-step Compose wizard that creates a new delivery agent or edits an existing one, and
 * serializes daily time slots to JSON. Every form field is remembered state, seeded from the given
 * Agent or from defaults. The section helpers receive that state and write into it directly.
 * Changing the account or the scene reloads the plan and material lists. The picker flag swaps the
 * whole screen for a material picker. The step counter selects which sections are shown and which
 * rule enables the main button, and the final press goes to AgentCreateStepAction, which receives
 * every state holder.
 */
package com.jalbedor.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.data.HgAgentParameters
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.model.OfficialMaterial
import com.jalbedor.app.model.OfficialPlanOption
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore


import org.json.JSONArray
import org.json.JSONObject

// Default daily slots: start hour, end hour, peak, grab volume.
internal fun standardSlots(): List<TimeSlot> = listOf(
    TimeSlot(0, 3, true, true),
    TimeSlot(3, 8, false, false), TimeSlot(8, 11, false, false),
    TimeSlot(11, 13, true, false), TimeSlot(13, 16, false, false),
    TimeSlot(16, 19, true, false), TimeSlot(19, 22, false, false), TimeSlot(22, 24, true, false)
)

/**
 * Takes an optional existing agent: null means create mode, and it also changes the titles and the
 * final button label. onFinish receives a String, and onClose backs out of the wizard.
 */
@Composable
fun AgentCreateScreen(
    store: AppStore,
    existing: Agent?,
    onFinish: (String) -> Unit,
    onClose: () -> Unit
) {
    // Used only to read the saved execution-mode preference when no existing agent supplies one.
    val context = LocalContext.current
    val step = remember { mutableIntStateOf(0) }
    val name = remember { mutableStateOf(existing?.name.orEmpty()) }
    val scene = remember { mutableStateOf(existing?.scene ?: SceneType.product) }
    // Both a null agent and a blank operation mode fall through orEmpty and ifEmpty to the
    // multi_product_multi_link default.
    val operation = remember { mutableStateOf(existing?.operationMode.orEmpty().ifEmpty { "multi_product_multi_link" }) }
    val execution = remember {
        // An existing agent's mode wins. Otherwise the private "jalbedor" preference is read, with
        // officialApi's raw value when the key is absent and orEmpty guarding a null result.
        mutableStateOf(existing?.executionMode ?: ExecutionMode.from(
            context.getSharedPreferences("jalbedor", Context.MODE_PRIVATE).getString("jalbedor.executionMode", ExecutionMode.officialApi.raw).orEmpty()
        ))
    }
    // Starts as the first official account's id, or an empty string when there are none. The
    // effect below may replace it for an existing agent.
    val accountId = remember { mutableStateOf(existing?.adAccountId ?: store.officialAccounts.firstOrNull()?.id.orEmpty()) }
    val planId = remember { mutableStateOf(existing?.targetId.orEmpty()) }
    val strategyId = remember { mutableStateOf(existing?.strategyId.orEmpty()) }
    val strategyName = remember { mutableStateOf(existing?.strategyName.orEmpty()) }
    // The numeric fields are kept as text so partial input survives editing. They are parsed
    // further down on each composition.
    val targetRoi = remember { mutableStateOf((existing?.targetRoi ?: 3.5).toString()) }
    val breakEven = remember { mutableStateOf((existing?.breakEvenRoi ?: 2.0).toString()) }
    val budget = remember { mutableStateOf((existing?.budgetLimit ?: 10000.0).toString()) }
    // The race and viral chase flags default to on. For an existing agent they are overwritten
    // from its stored strategy parameters.
    val race = remember { mutableStateOf(true) }
    val viral = remember { mutableStateOf(true) }
    val chase = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val slots = remember { mutableStateOf(standardSlots()) }
    val timeTouched = remember { mutableStateOf(false) }
    val clearTime = remember { mutableStateOf(false) }
    val plans = remember { mutableStateOf<List<OfficialPlanOption>>(emptyList()) }
    val materials = remember { mutableStateOf<List<OfficialMaterial>>(emptyList()) }
    val loadingPlans = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Indexed by step.intValue, so the step must stay within 0..3 or the title lookup throws.
    val steps = listOf("基础信息", "账号与对象", "策略与追投", "预算与目标")

    // Restore chase flags and resolve the account (by id or advertiser id) for an existing agent.
    LaunchedEffect(existing?.id) {
        existing?.let {
            val flags = HgAgentParameters.chaseFlags(it.strategyParametersJson)
            race.value = flags.first
            viral.value = flags.second
            // Matches the stored adAccountId against either the account id or the advertiser id.
            // With no match it falls back to the first account, and with no accounts it keeps the
            // raw stored value.
            accountId.value = store.officialAccounts.firstOrNull { account ->
                account.id == it.adAccountId || account.advertiserId == it.adAccountId
            }?.id ?: store.officialAccounts.firstOrNull()?.id ?: it.adAccountId
        }
    }
    // Keyed on both account and scene, so either change restarts it. Plans and then materials are
    // loaded in sequence, with loadingPlans set around both.
    LaunchedEffect(accountId.value, scene.value) {
        loadingPlans.value = true
        plans.value = store.loadPlans(accountId.value, scene.value)
        materials.value = store.loadMaterials(accountId.value, scene.value)
        loadingPlans.value = false
    }

    // The early return comes after every remember call above, so the wizard's state persists while
    // the picker is shown. Moving any remember below this point would drop that state during
    // picking.
    if (picking.value) {
        MaterialPicker(
            materials = materials.value,
            current = chase.value,
            // "完成" keeps the selection and returns to the wizard.
            onSave = { chase.value = it; picking.value = false },
            onClose = { picking.value = false }
        )
        return
    }

    // Unparseable text becomes 0.0. For example, a budget of "abc" gives budgetValue 0.0, which
    // keeps the last step's button disabled.
    val roi = targetRoi.value.toDoubleOrNull() ?: 0.0
    val floor = breakEven.value.toDoubleOrNull() ?: 0.0
    val budgetValue = budget.value.toDoubleOrNull() ?: 0.0
    // The final step needs target ROI at or above break-even and a positive budget. With 3.5
    // against 2.0 the button is enabled, and 1.5 against 2.0 disables it.
    val canNext = when (step.intValue) {
        0 -> name.value.isNotBlank()
        1 -> planId.value.isNotEmpty()
        2 -> true
        else -> roi >= floor && budgetValue > 0.0
    }

    HgScreen {
        HgTopBar(title = if (existing == null) "新建投放 Agent" else "修改 Agent 参数", onBack = onClose)
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(steps[step.intValue], fontWeight = FontWeight.SemiBold, color = Hg.color.textPrimary, fontSize = 13.sp)
            // Shows the zero-based step as one-based, so step 0 reads as step 1 of 4.
            Text("第 ${step.intValue + 1} 步，共 4 步", color = Hg.color.textTertiary, fontSize = 12.sp)
        }
        // weight(1f) gives the scrolling body the remaining height, so the button row below stays
        // pinned at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Any error set by the step action appears above whichever step is current.
            error.value?.let { HgNotice(it); Spacer(Modifier.height(12.dp)) }
            when (step.intValue) {
                0 -> {
                    // Each section receives the MutableState holders themselves rather than
                    // values, so its edits land directly in the wizard's state.
                    HgCard { AgentNameField(name)() }
                    Spacer(Modifier.height(12.dp))
                    HgCard { SceneSelectSection(scene, planId)() }
                    Spacer(Modifier.height(12.dp))
                    HgCard { OperationSection(operation)() }
                    Spacer(Modifier.height(12.dp))
                    HgCard { AgentCreateExecutionContent(execution)() }
                }
                1 -> {
                    HgCard { AgentCreateAccountContent(store, accountId)() }
                    Spacer(Modifier.height(12.dp))
                    HgCard {
                        AgentCreatePlanContent(plans, scene, loadingPlans, budgetValue, planId, budget)()
                    }
                }
                2 -> {
                    HgCard {
                        StrategyBindingSection(store, scene, strategyId, strategyName)()
                    }
                    Spacer(Modifier.height(12.dp))
                    HgCard {
                        // The section reports the wanted value; the actions flip or open the shared state.
                        ChaseMaterialSection(
                            chase = chase.value,
                            onPicking = { OpenPickerAction(picking)() },
                            race = race.value,
                            onRace = { ToggleRaceAction(race)() },
                            viral = viral.value,
                            onViral = { ToggleViralAction(viral)() },
                            materials = materials.value
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    HgCard {
                        // TimeSlotSection also gets the existing agent plus the touched and clear
                        // flags, which are forwarded again to the step action.
                        TimeSlotSection(timeTouched, slots, clearTime, existing)()
                    }
                }
                else -> HgCard {
                    // Receives both the parsed numbers, for display logic, and the text states,
                    // for editing.
                    AgentCreateRoiFields(roi, floor, targetRoi, breakEven, budget)()
                }
            }
        }
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
            // There is no back button on the first step, and it is disabled while a submit is in
            // flight.
            if (step.intValue > 0) {
                HgButton("上一步", kind = HgButtonKind.secondary, enabled = !submitting.value, onClick = StepBackAction(step))
                Spacer(Modifier.padding(4.dp))
            }
            HgButton(
                title = if (step.intValue == 3) {
                    if (existing == null) "创建并启动" else "保存修改"
                } else {
                    "下一步"
                },
                modifier = Modifier.weight(1f),
                enabled = canNext && !submitting.value,
                loading = submitting.value,
                // Steps 0-2 only advance; the last step saves the draft and hands the caller a
                // message to show. A failure stays on the step with the error shown.
                onClick = AgentCreateStepAction(
                    scope, step, store, roi, floor, budgetValue, existing, onFinish, submitting, error,
                    name, scene, execution, strategyId, strategyName, accountId, planId, chase, operation,
                    race, viral, timeTouched, clearTime, slots,
                )
            )
        }
    }
}

/**
 * Full-screen chooser that assigns each material one of three roles and returns the result as a
 * map from material id to role.
 */
@Composable
private fun MaterialPicker(
    materials: List<OfficialMaterial>,
    current: Map<String, String>,
    onSave: (Map<String, String>) -> Unit,
    onClose: () -> Unit
) {
    // Selection is a local copy. It reaches the wizard only through 完成, and leaving with back
    // discards it.
    val working = remember { mutableStateOf(current) }
    val search = remember { mutableStateOf("") }
    HgScreen {
        HgTopBar("选择追投素材", onBack = onClose, trailing = { MaterialPickerDoneButton(onSave, working) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Remembering the handler keeps one instance across recompositions instead of building
            // a new one on every keystroke.
            HgInput(search.value, remember { MaterialPickerSearchChange(search) }, "搜索素材")
            Spacer(Modifier.height(8.dp))
            Text("放量需 3 条，测试和追赶各 20 条。点选标签加入，再点一次取消。", color = Hg.color.textTertiary, fontSize = 12.sp)
            // A blank query shows everything. Otherwise titles match case-insensitively and ids
            // match case-sensitively by substring.
            materials.filter { search.value.isBlank() || it.title.contains(search.value, true) || it.id.contains(search.value) }.forEach { material ->
                Spacer(Modifier.height(10.dp))
                Text(material.title, color = Hg.color.textPrimary, fontSize = 14.sp, maxLines = 1)
                Text(material.id, color = Hg.color.textTertiary, fontSize = 12.sp)
                Row {
                    listOf("放量", "测试", "追赶").forEach { role ->
                        val active = working.value[material.id] == role
                        Text(
                            text = role,
                            color = if (active) Hg.color.textOnAccent else Hg.color.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 6.dp, end = 8.dp)
                        )
                        // The toggle action receives the current active state, so the same button
                        // can either set the role or remove it.
                        HgButton(
                            role,
                            kind = if (active) HgButtonKind.primary else HgButtonKind.secondary,
                            onClick = MaterialToggleAction(active, material, role, working)
                        )
                        Spacer(Modifier.padding(4.dp))
                    }
                }
            }
        }
    }
}

/**
 * Each slot becomes an object whose id joins start and end hours. For example, TimeSlot(0, 3,
 * true, true) yields id "0-3", startHour 0, endHour 3, peak true and grabVolume true.
 */
internal fun slotsJson(slots: List<TimeSlot>): String {
    return JSONArray(slots.map { slot ->
        JSONObject()
            .put("id", "${slot.start}-${slot.end}")
            .put("startHour", slot.start)
            .put("endHour", slot.end)
            .also {
                // Flags are written only when true, so a plain slot such as 3-8 carries no peak or
                // grabVolume keys at all.
                if (slot.peak) it.put("peak", true)
                if (slot.grab) it.put("grabVolume", true)
            }
    }).toString()
}
