/*
 * Holds the Compose-observable state of a signed-in session and keeps it in step with the server
 * through ApiClient. Agents, strategies, events, connections, subscription, model providers and
 * official-API status all arrive together from one snapshot in load(), which both bootstrap() and
 * a backing-off polling loop call. Mutating calls go to the API first, then patch the local lists
 * at once so the UI updates before the next poll replaces them with server data. Call bootstrap()
 * after construction or after login; it does the first blocking load and then starts polling,
 * while logout() stops polling and clears the session data.
 */
package com.jalbedor.app.store

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalbedor.app.data.ApiClient
import com.jalbedor.app.model.ActionResult
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.AgentDraft
import com.jalbedor.app.model.AgentResult
import com.jalbedor.app.model.AgentStatus
import com.jalbedor.app.model.AuditEvent
import com.jalbedor.app.model.ConnectionStatus
import com.jalbedor.app.model.DiagnosisReport
import com.jalbedor.app.model.EventKind
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.model.ModelProviderInfo
import com.jalbedor.app.model.OfficialAccount
import com.jalbedor.app.model.OfficialMaterial
import com.jalbedor.app.model.OfficialPlanOption
import com.jalbedor.app.model.QianchuanOfficialApiStatus
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.SmsResult
import com.jalbedor.app.model.Strategy
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.model.StrategyResult
import com.jalbedor.app.model.SynthesizeResult
import com.jalbedor.app.model.ThemeMode
import com.jalbedor.app.model.UserRole
import com.jalbedor.app.model.UserSubscription
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppStore(
    app: Application
) : AndroidViewModel(app) {
    /**
     * Single client for this store; the initial values of signedIn, userName, userPhone, role and
     * the theme are read from the session and theme it has already stored.
     */
    val api = ApiClient(app)

    /**
     * Turned false by logout() or by a load() failure that looks like an expired session;
     * bootstrap() does nothing while it is false.
     */
    var signedIn by mutableStateOf(api.hasSession())
        private set
    var agents by mutableStateOf<List<Agent>>(emptyList())
        private set
    var strategies by mutableStateOf<List<Strategy>>(emptyList())
        private set
    var events by mutableStateOf<List<AuditEvent>>(emptyList())
        private set
    var connections by mutableStateOf(ConnectionStatus())
        private set
    var subscription by mutableStateOf<UserSubscription?>(null)
        private set
    var modelProviders by mutableStateOf<List<ModelProviderInfo>>(emptyList())
        private set
    var officialApi by mutableStateOf<QianchuanOfficialApiStatus?>(null)
        private set
    var userName by mutableStateOf(api.sessionName())
        private set
    var userPhone by mutableStateOf(api.sessionPhone())
        private set
    /** 当前会话角色 */
    var role by mutableStateOf<UserRole?>(api.sessionRole())
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Decides whether bootstrap() runs the first blocking load or only makes sure polling is on;
     * login() and logout() reset it to false.
     */
    var hasLoadedOnce by mutableStateOf(false)
        private set
    /**
     * Null after a successful load, otherwise the failure message; the polling loop also reads it
     * to choose its next delay.
     */
    var loadError by mutableStateOf<String?>(null)
        private set
    /** 上次成功同步的时间戳（毫秒） */
    var lastSyncedAt by mutableLongStateOf(0L)
        private set
    /**
     * Private so that every write goes through setTheme(), which also persists the mode.
     */
    private var themeState by mutableStateOf(api.storedTheme())
    var toast by mutableStateOf<String?>(null)
        private set

    /** Runtime events marked read on this device; the server keeps no read flag for them. */
    private var readRuntimeEventIds = emptySet<String>()

    /**
     * Non-null while a polling loop exists, which is how startPolling() avoids launching a second
     * one.
     */
    private var pollJob: Job? = null
    /** 上一次轮询间隔（毫秒）；请求失败时指数退避，成功后归位。 */
    private var pollDelay = 8_000L

    val theme: ThemeMode get() = themeState

    val officialAccounts: List<OfficialAccount> get() = officialApi?.accounts.orEmpty()

    /**
     * Agents whose metrics are not from today add 0 here, so stale spend and revenue never enter
     * today's totals.
     */
    val todaySpend: Double
        get() = agents.sumOf { if (it.metricsAreToday) it.budgetSpent else 0.0 }
    val todayGmv: Double
        get() = agents.sumOf { if (it.metricsAreToday) it.revenue else 0.0 }
    val totalBudget: Double get() = agents.sumOf { it.budgetLimit }
    /**
     * For example, spend 200 and GMV 500 give 2.5; zero spend returns 0.0 instead of dividing.
     */
    val blendedRoi: Double get() = if (todaySpend > 0) todayGmv / todaySpend else 0.0
    val runningAgents: List<Agent> get() = agents.filter { it.status.isOperational }
    val approvalAgents: List<Agent> get() = agents.filter { it.status == AgentStatus.needsApproval }
    val pausedAgents: List<Agent> get() = agents.filter {
        it.status == AgentStatus.pausedUser || it.status == AgentStatus.pausedEnvironment
    }
    /** 全部 Agent 按预算加权的目标 ROI。 */
    val blendedTargetRoi: Double
        get() {
            // Each budget counts as at least 1, so zero-budget agents still weigh in: budgets 0
            // and 99 with target ROI 2 and 3 give (2·1 + 3·99) / 100 = 2.99. With no agents the
            // weight is 0 and the result is 0.0.
            val weight = agents.sumOf { it.budgetLimit.coerceAtLeast(1.0) }
            return if (weight > 0) agents.sumOf { it.targetRoi * it.budgetLimit.coerceAtLeast(1.0) } / weight else 0.0
        }
    val blendedBreakEvenRoi: Double
        get() {
            // Uses the same budget weighting as blendedTargetRoi, applied to break-even ROI.
            val weight = agents.sumOf { it.budgetLimit.coerceAtLeast(1.0) }
            return if (weight > 0) agents.sumOf { it.breakEvenRoi * it.budgetLimit.coerceAtLeast(1.0) } / weight else 0.0
        }
    /**
     * Both the cloud and the gateway status strings must match exactly.
     */
    val isCloudHealthy: Boolean
        get() = connections.cloud == "online" && connections.gateway == "running"
    /**
     * Counts unread approval, risk and system events, which is a different kind set from
     * importantEvents: that one leaves out system and adds action and verification.
     */
    val unreadCount: Int
        get() = events.count { !it.isRead && (it.kind == EventKind.approval || it.kind == EventKind.risk || it.kind == EventKind.system) }
    val importantEvents: List<AuditEvent>
        get() = events.filter { it.kind == EventKind.approval || it.kind == EventKind.risk || it.kind == EventKind.action || it.kind == EventKind.verification }
    val currentUserId: String get() = api.sessionUserId()

    fun agent(id: String): Agent? = agents.find { it.id == id }
    fun strategy(id: String): Strategy? = strategies.find { it.id == id }
    fun agents(boundTo: String): List<Agent> = agents.filter { it.strategyId == boundTo }

    /**
     * Returns false while the session has no user id, so an empty id never matches an empty
     * ownerId.
     */
    fun owns(strategy: Strategy): Boolean = currentUserId.isNotEmpty() && strategy.ownerId == currentUserId
    /**
     * The hidden flag is compared with true, so a null value counts as visible.
     */
    fun strategyIsAvailable(strategy: Strategy): Boolean = (strategy.status == "published" || owns(strategy)) && strategy.hidden != true
    fun agentUsesStrategy(agent: Agent): Boolean = agent.status != AgentStatus.draft && agent.status != AgentStatus.stopped && agent.status != AgentStatus.completed

    fun showToast(message: String) { toast = message }
    fun clearToast() { toast = null }

    fun setTheme(mode: ThemeMode) {
        themeState = mode
        api.saveTheme(mode)
    }

    /**
     * Not signed in: returns at once. Already loaded: only ensures polling is on. Otherwise it
     * runs one load with isLoading set; isLoading is always cleared afterwards because load()
     * handles its own failures other than cancellation.
     */
    fun bootstrap() {
        if (!signedIn || hasLoadedOnce) {
            if (signedIn) {
                startPolling()
            }
            return
        }

        viewModelScope.launch {
            isLoading = true
            load()
            isLoading = false
            hasLoadedOnce = true
            startPolling()
        }
    }

    /**
     * Runs independently of the polling loop, so it can overlap a poll in progress.
     */
    fun refreshNow() {
        viewModelScope.launch { load() }
    }

    /**
     * Calling it again while a loop exists does nothing; the delay resets to 8 s, and the first
     * poll waits that long after being started.
     */
    private fun startPolling() {
        if (pollJob != null) return
        pollDelay = 8_000L
        pollJob = viewModelScope.launch {
            // 循环直到取消或会话失效。
            while (true) {
                delay(pollDelay)
                // Ends the loop once the session is gone, for example after a load failure cleared
                // it; stopPolling() cancels this very job and clears pollJob so polling can be
                // started again later.
                if (!api.hasSession()) {
                    stopPolling()
                    break
                }
                load()
                // 请求失败 → 指数退避（上限 60s）；成功 → 回到 8s 节奏。
                pollDelay = if (loadError != null) (pollDelay * 2).coerceAtMost(60_000L) else 8_000L
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Replaces every snapshot-backed field in one pass; the fields are assigned only after
     * fetchSnapshot succeeds, so a failed fetch leaves the previous data in place.
     */
    private suspend fun load() {
        try {
            val snapshot = api.fetchSnapshot()
            agents = snapshot.agents.sortedByDescending { it.updatedAt }
            strategies = snapshot.strategies
            // Events the device marked read, which the server cannot flag, get isRead re-applied
            // on every reload.
            events = snapshot.events.sortedByDescending { it.occurredAt }
                .map { if (it.id in readRuntimeEventIds) it.copy(isRead = true) else it }
            connections = snapshot.connections
            subscription = snapshot.userSubscription
            modelProviders = snapshot.modelProviders
            officialApi = snapshot.officialApi
            userName = snapshot.userName
            role = snapshot.role
            // The phone number comes from the stored session, not from the snapshot.
            userPhone = api.sessionPhone()
            lastSyncedAt = System.currentTimeMillis()
            loadError = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the polling job or viewModelScope really
            // stops the coroutine.
            throw e
        } catch (e: Exception) {
            loadError = e.message ?: "请求失败"
            // A session is treated as expired either by this message text or by the client no
            // longer holding a session.
            if (loadError?.contains("登录已失效") == true || !api.hasSession()) {
                signedIn = false
            }
        }
    }

    suspend fun requestSms(phone: String): SmsResult = api.requestSmsCode(phone)

    suspend fun login(phone: String, code: String): ActionResult {
        val result = api.login(phone, code)
        // On success the user fields are re-read from the new session, and hasLoadedOnce is reset
        // so bootstrap() does a full first load for this account.
        if (result.ok) {
            signedIn = true
            userName = api.sessionName()
            userPhone = api.sessionPhone()
            role = api.sessionRole()
            hasLoadedOnce = false
            bootstrap()
        }
        return result
    }

    suspend fun perform(action: String, agent: Agent, combinationKey: String = ""): String {
        // Start and resume are refused locally for agents not in official-API mode, so the server
        // is never called for them.
        if ((action == "start" || action == "resume") && agent.executionMode != ExecutionMode.officialApi) {
            return "Chrome 插件模式仍需在 Desktop Local Gateway 中启动"
        }

        val result = api.executeAgentAction(agent.id, action, combinationKey)
        if (!result.ok) {
            return result.message
        }

        // Only the acted-on agent's status changes, using the action name: any unlisted action
        // keeps the current status and only refreshes updatedAt.
        agents = agents.map {
            if (it.id == agent.id) {
                it.copy(
                    status = when (action) {
                        "start", "resume" -> AgentStatus.running
                        "stop" -> AgentStatus.stopped
                        "pause", "takeover" -> AgentStatus.pausedUser
                        "inspect" -> AgentStatus.inspecting
                        "observe" -> AgentStatus.observing
                        else -> it.status
                    },
                    updatedAt = Instant.now().toString()
                )
            } else {
                it
            }
        }
        return result.message
    }

    /** 创建 Agent；结果带新 Agent 时插到列表最前。 */
    suspend fun createAgent(draft: AgentDraft): AgentResult {
        val result = api.createAgent(draft)
        result.agent?.let { agents = listOf(it) + agents }
        return result
    }

    /**
     * 修改 Agent 的绑定策略与目标参数。运行中/监控中禁止修改，需先暂停。
     * 成功后本地即时反映新策略名与参数，随后由轮询拉回真实数据。
     */
    suspend fun updateAgent(agent: Agent, draft: AgentDraft): ActionResult {
        if (agent.status.isOperational) {
            return ActionResult(false, "Agent 正在运行或监控中，修改参数请先暂停 Agent")
        }
        val result = api.updateAgent(agent.id, draft)
        if (result.ok) {
            // Only the draft's fields are copied; status and metrics stay as they were until the
            // next load.
            agents = agents.map {
                if (it.id == agent.id) {
                    it.copy(
                        name = draft.name,
                        scene = draft.scene,
                        businessMode = draft.businessMode,
                        executionMode = draft.executionMode,
                        strategyId = draft.strategyId,
                        strategyName = draft.strategyName,
                        targetRoi = draft.targetRoi,
                        breakEvenRoi = draft.breakEvenRoi,
                        budgetLimit = draft.budgetLimit,
                        updatedAt = Instant.now().toString()
                    )
                } else {
                    it
                }
            }
        }
        return result
    }

    /** 创建策略；结果带新策略时插到列表最前。 */
    suspend fun createStrategy(draft: StrategyDraft): StrategyResult {
        val result = api.createStrategy(draft)
        result.strategy?.let { strategies = listOf(it) + strategies }
        return result
    }

    /**
     * 编辑策略。成功后替换本地同 id 的策略，本地没有时插到列表最前。
     */
    suspend fun updateStrategy(id: String, draft: StrategyDraft): StrategyResult {
        val result = api.updateStrategy(id, draft)
        result.strategy?.let { updated ->
            strategies = if (strategies.any { it.id == id }) {
                strategies.map { if (it.id == id) updated else it }
            } else {
                listOf(updated) + strategies
            }
        }
        return result
    }

    suspend fun copyStrategy(strategy: Strategy, newName: String): StrategyResult {
        val result = api.copyStrategy(strategy.id, newName)
        // The copy is put first in the list as the server returned it.
        result.strategy?.let { strategies = listOf(it) + strategies }
        return result
    }

    /**
     * 请求 AI 把"目标 + 自然语言想法"生成策略参数。
     * toolAllowlist 为空时使用默认的千川计划工具列表。
     */
    suspend fun synthesize(
        goal: String,
        idea: String,
        provider: String,
        model: String,
        mode: StrategyMode = StrategyMode.humanAi,
        scene: SceneType = SceneType.product,
        toolAllowlist: List<String> = emptyList()
    ): SynthesizeResult {
        return api.synthesizeStrategyParameters(
            goal = goal,
            idea = idea,
            provider = provider,
            model = model,
            mode = mode,
            scene = scene,
            toolAllowlist = toolAllowlist.ifEmpty {
                listOf(
                    "qianchuan.plan.budget.update",
                    "qianchuan.plan.roi.update",
                    "qianchuan.plan.status.pause",
                    "qianchuan.plan.status.resume",
                )
            }
        )
    }

    suspend fun checkout(plan: String, paymentMethod: String): ActionResult {
        val result = api.checkoutSubscription(plan, paymentMethod)
        if (result.ok) {
            // Reloads the whole snapshot so the new subscription shows; a reload failure goes to
            // loadError, not into the returned result.
            load()
        }
        return result
    }

    fun logout() {
        // Polling stops first so a running loop cannot fill the lists again after they are
        // cleared.
        stopPolling()
        api.logout()
        agents = emptyList()
        strategies = emptyList()
        events = emptyList()
        subscription = null
        modelProviders = emptyList()
        officialApi = null
        readRuntimeEventIds = emptySet()
        userName = ""
        userPhone = ""
        hasLoadedOnce = false
        loadError = null
        signedIn = false
    }

    suspend fun markAllEventsRead() {
        // Only markable unread events are sent to the server. Locally every event is marked read,
        // and the load() that follows restores whatever the server still reports as unread; the
        // runtime events, which the server cannot mark, stay read through readRuntimeEventIds.
        val ids = events.filter { it.markable && !it.isRead }.map { it.id }
        readRuntimeEventIds = readRuntimeEventIds + events.filter { !it.markable }.map { it.id }
        if (ids.isNotEmpty()) {
            api.markNotificationsRead(ids)
        }
        events = events.map { it.copy(isRead = true) }
        // The reload puts back whatever the server still reports as unread, while runtime events
        // stay read through readRuntimeEventIds.
        load()
    }

    suspend fun loadPlans(adAccountId: String, scene: SceneType): List<OfficialPlanOption> {
        // Straight pass-through to the API; the result is returned without being stored in the
        // store's state.
        return api.fetchOfficialPlans(adAccountId, scene)
    }

    suspend fun loadMaterials(adAccountId: String = "", scene: SceneType = SceneType.product): List<OfficialMaterial> {
        return api.fetchOfficialMaterials(adAccountId, scene)
    }

    suspend fun diagnose(agent: Agent): DiagnosisReport {
        // The report is returned to the caller without being kept in the store.
        return api.diagnose(agent)
    }
}
