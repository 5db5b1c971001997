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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.model.OfficialMaterial
import com.jalbedor.app.model.OfficialPlanOption
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// Default daily slots: start hour, end hour, peak, grab volume.
private fun standardSlots(): List<TimeSlot> = listOf(
    TimeSlot(0, 3, true, true),
    TimeSlot(3, 8, false, false), TimeSlot(8, 11, false, false),
    TimeSlot(11, 13, true, false), TimeSlot(13, 16, false, false),
    TimeSlot(16, 19, true, false), TimeSlot(19, 22, false, false), TimeSlot(22, 24, true, false)
)

@Composable
fun AgentCreateScreen(
    store: AppStore,
    existing: Agent?,
    onFinish: (String) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    var step by remember { mutableIntStateOf(0) }
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    var scene by remember { mutableStateOf(existing?.scene ?: SceneType.product) }
    var operationMode by remember { mutableStateOf(existing?.operationMode.orEmpty().ifEmpty { "multi_product_multi_link" }) }
    var executionMode by remember {
        // An existing agent's mode wins. Otherwise the saved preference is used, defaulting to the
        // official API.
        mutableStateOf(existing?.executionMode ?: ExecutionMode.from(
            context.getSharedPreferences("jalbedor", Context.MODE_PRIVATE).getString("jalbedor.executionMode", ExecutionMode.officialApi.raw).orEmpty()
        ))
    }
    // A new agent starts on the first account, or an empty id when there are none.
    var accountId by remember { mutableStateOf(existing?.adAccountId ?: store.officialAccounts.firstOrNull()?.id.orEmpty()) }
    var planId by remember { mutableStateOf(existing?.targetId.orEmpty()) }
    var strategyId by remember { mutableStateOf(existing?.strategyId.orEmpty()) }
    var strategyName by remember { mutableStateOf(existing?.strategyName.orEmpty()) }
    // Numbers are kept as text so partial input stays editable. They are parsed on each
    // recomposition below.
    var targetRoi by remember { mutableStateOf((existing?.targetRoi ?: 3.5).toString()) }
    var breakEven by remember { mutableStateOf((existing?.breakEvenRoi ?: 2.0).toString()) }
    var budget by remember { mutableStateOf((existing?.budgetLimit ?: 10000.0).toString()) }
    var raceGrowth by remember { mutableStateOf(true) }
    var rankGrowth by remember { mutableStateOf(true) }
    var materialRoles by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var slots by remember { mutableStateOf(standardSlots()) }
    var slotsTouched by remember { mutableStateOf(false) }
    var clearSlots by remember { mutableStateOf(false) }
    var plans by remember { mutableStateOf<List<OfficialPlanOption>>(emptyList()) }
    var materials by remember { mutableStateOf<List<OfficialMaterial>>(emptyList()) }
    var loadingPlans by remember { mutableStateOf(false) }
    var materialPicking by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // step indexes this list, so it must stay within 0..3, matching the "共 4 步" label.
    val steps = listOf("基础信息", "账号与对象", "策略与追投", "预算与目标")

    // Restore chase flags and resolve the account (by id or advertiser id) for an existing agent.
    LaunchedEffect(existing?.id) {
        existing?.let {
            val flags = HgAgentParameters.chaseFlags(it.strategyParametersJson)
            raceGrowth = flags.first
            rankGrowth = flags.second
            // The stored account may hold either the account id or the advertiser id. It falls
            // back to the first account, then to the stored value itself.
            accountId = store.officialAccounts.firstOrNull { account ->
                account.id == it.adAccountId || account.advertiserId == it.adAccountId
            }?.id ?: store.officialAccounts.firstOrNull()?.id ?: it.adAccountId
        }
    }
    // Plans and materials reload whenever the account or the scene changes.
    LaunchedEffect(accountId, scene) {
        loadingPlans = true
        plans = store.loadPlans(accountId, scene)
        materials = store.loadMaterials(accountId, scene)
        loadingPlans = false
    }

    // The picker replaces the whole wizard. All wizard state is remembered above this early
    // return, so it survives opening and closing the picker.
    if (materialPicking) {
        MaterialPicker(
            materials = materials,
            current = materialRoles,
            onSave = { materialRoles = it },
            onClose = { materialPicking = false }
        )
        return
    }

    // For example, "3.5" gives 3.5 and "abc" gives 0.0.
    val roi = targetRoi.toDoubleOrNull() ?: 0.0
    val floor = breakEven.toDoubleOrNull() ?: 0.0
    val budgetValue = budget.toDoubleOrNull() ?: 0.0
    // Unparseable numbers count as 0.0. A blank budget blocks the last step, while blank ROI
    // fields both read 0.0 and pass the ROI check.
    val canNext = when (step) {
        0 -> name.isNotBlank()
        1 -> planId.isNotEmpty()
        2 -> true
        else -> roi >= floor && budgetValue > 0.0
    }

    HgScreen {
        HgTopBar(title = if (existing == null) "新建投放 Agent" else "修改 Agent 参数", onBack = onClose)
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(steps[step], fontWeight = FontWeight.SemiBold, color = Hg.color.textPrimary, fontSize = 13.sp)
            Text("第 ${step + 1} 步，共 4 步", color = Hg.color.textTertiary, fontSize = 12.sp)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            error?.let { HgNotice(it); Spacer(Modifier.height(12.dp)) }
            when (step) {
                0 -> {
                    HgCard { agentName(name) { name = it } }
                    Spacer(Modifier.height(12.dp))
                    HgCard { sceneAndCode(scene, planId, { scene = it }, { planId = it }) }
                    Spacer(Modifier.height(12.dp))
                    HgCard { modePicker(operationMode) { operationMode = it } }
                    Spacer(Modifier.height(12.dp))
                    HgCard { executionPicker(executionMode) { executionMode = it } }
                }
                1 -> {
                    HgCard { accountPicker(store, accountId) { accountId = it } }
                    Spacer(Modifier.height(12.dp))
                    HgCard {
                        planSelector(plans, scene, loadingPlans, planId, { planId = it }, budgetValue, budget) { budget = it }
                    }
                }
                2 -> {
                    HgCard {
                        strategyPicker(
                            store, scene, strategyId, { strategyId = it }, strategyName
                        ) { strategyName = it }
                    }
                    Spacer(Modifier.height(12.dp))
                    HgCard {
                        chaseSetup(
                            roles = materialRoles,
                            picking = materialPicking,
                            raceGrowth = raceGrowth,
                            rankGrowth = rankGrowth,
                            materials = materials,
                            onImport = { materialRoles = it },
                            onPick = { materialPicking = it },
                            onRace = { raceGrowth = it },
                            onRank = { rankGrowth = it }
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    HgCard {
                        executionTimeSettings(
                            touched = slotsTouched,
                            slots = slots,
                            cleared = clearSlots,
                            editing = existing,
                            onTouched = { slotsTouched = it },
                            onUpdate = { slots = it },
                            onCleared = { clearSlots = it }
                        )
                    }
                }
                else -> HgCard {
                    goalPicker(roi, floor, targetRoi, { targetRoi = it }, breakEven, { breakEven = it }, budget) { budget = it }
                }
            }
        }
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
            if (step > 0) {
                // Back is disabled while a request runs, so the step cannot change under it.
                HgButton("上一步", kind = HgButtonKind.secondary, enabled = !working, onClick = { step-- })
                Spacer(Modifier.padding(4.dp))
            }
            HgButton(
                text = if (step == 3) {
                    if (existing == null) "创建并启动" else "保存修改"
                } else {
                    "下一步"
                },
                modifier = Modifier.weight(1f),
                enabled = canNext && !working,
                loading = working
            ) {
                // The agent is built from the field values at tap time, before the coroutine
                // starts, so edits made while the request runs are not in it.
                val agent = Agent(
                    id = existing?.id ?: "agent-${System.currentTimeMillis()}",
                    name = name.trim(), scene = scene, targetId = planId,
                    targetRoi = roi,
                    breakEvenRoi = floor, budgetLimit = budgetValue,
                    strategyId = strategyId, strategyName = strategyName, adAccountId = accountId,
                    operationMode = operationMode, executionMode = executionMode,
                    color = existing?.color ?: AgentConfig.defaultColors[store.agents.size % 4],
                    createdAt = existing?.createdAt ?: java.time.Instant.now().toString(),
                    strategyParametersJson = HgAgentParameters.encode(
                        base = existing?.strategyParametersJson,
                        strategyType = strategy(scene).id,
                        timeSlotsJson = if (slotsTouched) slotsJson(slots) else null,
                        raceGrowth = raceGrowth, rankGrowth = rankGrowth, clearExecutionSlots = clearSlots
                    )
                )
                val finishing = step == 3
                scope.launch {
                    working = true; error = null
                    // Roles are read once here, so the optimization call sends the selection as it
                    // was when the request began.
                    val roles = materialRoles
                    val result = runCatching {
                        // Only the official API mode saves a server-side draft at each step. Other
                        // modes just advance and write the agent locally on the final step.
                        if (executionMode == ExecutionMode.officialApi) {
                            when (step) {
                                0 -> store.updateDraftBasics(
                                    agentId = agent.id,
                                    name = agent.name,
                                    scene = agent.scene,
                                    operationMode = agent.operationMode
                                )
                                1 -> {
                                    store.updateDraftTarget(
                                        agentId = agent.id,
                                        scene = agent.scene,
                                        targetId = agent.targetId,
                                        adAccountId = agent.adAccountId
                                    )
                                    store.updateDraftPlanBudget(
                                        agentId = agent.id,
                                        planId = agent.targetId,
                                        budget = agent.budgetLimit
                                    )
                                }
                                2 -> {
                                    // The strategy is sent only when one was chosen. The
                                    // optimization call always runs.
                                    if (agent.strategyId.isNotBlank()) {
                                        store.updateDraftStrategy(agent.id, agent.strategyId)
                                    }
                                    store.updateDraftOptimization(
                                        agentId = agent.id,
                                        materialRoles = roles,
                                        chaseParameters = mapOf(
                                            "experiment" to null,
                                            HgAgentParameters.RACE_GROWTH to raceGrowth,
                                            HgAgentParameters.RANK_GROWTH to rankGrowth
                                        ),
                                        inventory = emptyMap()
                                    )
                                }
                                // A positive target ROI selects ROI-target bidding. Zero or less
                                // selects maximum conversion.
                                3 -> store.updateDraftGoal(
                                    agentId = agent.id,
                                    objective = agent.scene.objectiveLabel,
                                    bidMode = if (agent.targetRoi > 0) "ROI 目标出价" else "最大转化",
                                    targetRoi = agent.targetRoi,
                                    breakEvenRoi = agent.breakEvenRoi
                                )
                            }
                        }
                        if (finishing) store.upsertAgent(agent)
                        // The step advances inside runCatching, so a failed draft call leaves the
                        // wizard on the same step with the error shown. On the final step it stays
                        // at 3.
                        step = if (finishing) step else step + 1
                    }
                    working = false
                    // onFinish runs only after the final step succeeds. A failure without a
                    // message shows the generic text instead.
                    result.onSuccess { if (finishing) onFinish(agent.id) }
                        .onFailure { error = it.message ?: "操作失败" }
                }
            }
        }
    }
}

@Composable
private fun MaterialPicker(
    materials: List<OfficialMaterial>,
    current: Map<String, String>,
    onSave: (Map<String, String>) -> Unit,
    onClose: () -> Unit
) {
    // Selection is a local copy. It reaches the wizard only through Save, and leaving with back
    // discards it.
    var selected by remember { mutableStateOf(current) }
    var search by remember { mutableStateOf("") }
    HgScreen {
        HgTopBar("选择追投素材", onBack = onClose, action = { HgButton("保存", onClick = { onSave(selected) }) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            HgInput(search, { search = it }, "搜索素材")
            Spacer(Modifier.height(8.dp))
            Text("放量需 3 条，测试和追赶各 20 条。点选标签加入，再点一次取消。", color = Hg.color.textTertiary, fontSize = 12.sp)
            // Blank search shows everything. Titles match case-insensitively, ids
            // case-sensitively.
            materials.filter { search.isBlank() || it.title.contains(search, true) || it.id.contains(search) }.forEach { material ->
                Spacer(Modifier.height(10.dp))
                Text(material.title, color = Hg.color.textPrimary, fontSize = 14.sp, maxLines = 1)
                Text(material.id, color = Hg.color.textTertiary, fontSize = 12.sp)
                Row {
                    listOf("放量", "测试", "追赶").forEach { role ->
                        val active = selected[material.id] == role
                        Text(
                            text = role,
                            color = if (active) Hg.color.textOnAccent else Hg.color.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 6.dp, end = 8.dp).then(Modifier)
                        )
                        HgButton(
                            role,
                            kind = if (active) HgButtonKind.primary else HgButtonKind.secondary,
                            onClick = {
                                selected = if (active) {
                                    selected - material.id
                                } else {
                                    selected + (material.id to role)
                                }
                            }
                        )
                        Spacer(Modifier.padding(4.dp))
                    }
                }
            }
        }
    }
}

/**
 * Peak and grab are written only when true. For example, slot 0–3 with both flags gives
 * {"id":"0-3","startHour":0,"endHour":3,"peak":true,"grabVolume":true}.
 */
private fun slotsJson(slots: List<TimeSlot>): String {
    return JSONArray(slots.map { slot ->
        JSONObject()
            .put("id", "${slot.start}-${slot.end}")
            .put("startHour", slot.start)
            .put("endHour", slot.end)
            .also {
                if (slot.peak) it.put("peak", true)
                if (slot.grab) it.put("grabVolume", true)
            }
    }).toString()
}
