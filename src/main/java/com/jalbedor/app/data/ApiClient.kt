/*
 * Talks to the cloud HTTP API for the app and maps its loose JSON replies onto model objects. The
 * login session, base address and theme live in private SharedPreferences. Every public suspend
 * method moves to Dispatchers.IO through io and then calls the blocking request. request adds the
 * bearer token, turns non-2xx replies into ApiException, and clears the session on a 401 from an
 * authenticated call. Most actions catch errors and return a result object with a success flag and
 * a message. fetchSnapshot instead throws when /me, agents or strategies fail. Only login stores a
 * token, so until it succeeds authenticated calls go out without an Authorization header. The map
 * functions fall back across alternative keys and default missing values to empty strings, zeros
 * or nulls.
 */
package com.jalbedor.app.data

import android.content.Context
import android.content.SharedPreferences
import com.jalbedor.app.data.diagnose as localDiagnose
import com.jalbedor.app.data.fetchOfficialMaterials as fetchMaterialsFromAnalysis
import com.jalbedor.app.data.fetchOfficialPlans as fetchMainPlanList
import com.jalbedor.app.data.synthesizeStrategyParameters as requestParameterSynthesis
import com.jalbedor.app.model.ActionResult
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.AgentDraft
import com.jalbedor.app.model.AgentResult
import com.jalbedor.app.model.AgentStatus
import com.jalbedor.app.model.AuditEvent
import com.jalbedor.app.model.BusinessMode
import com.jalbedor.app.model.ConnectionStatus
import com.jalbedor.app.model.ControlActionRecord
import com.jalbedor.app.model.DesktopSnapshot
import com.jalbedor.app.model.DiagnosisReport
import com.jalbedor.app.model.EventKind
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.model.LoopStage
import com.jalbedor.app.model.ModelProviderInfo
import com.jalbedor.app.model.OfficialAccount
import com.jalbedor.app.model.OfficialMaterial
import com.jalbedor.app.model.OfficialPlanOption
import com.jalbedor.app.model.QianchuanOfficialApiStatus
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.SmsResult
import com.jalbedor.app.model.Strategy
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyIR
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.model.StrategyResult
import com.jalbedor.app.model.StrategyRule
import com.jalbedor.app.model.StrategySource
import com.jalbedor.app.model.SynthesizeResult
import com.jalbedor.app.model.ThemeMode
import com.jalbedor.app.model.UserRole
import com.jalbedor.app.model.UserSubscription
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud API V2 客户端。
 * HTTP 由 OkHttp 执行；解析基于动态 JSON。
 */
class ApiClient(context: Context) {

    /**
     * Internal so the package-level extensions can reach it; the application context is used so
     * the client never holds an Activity.
     */
    internal val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("jalbedor", Context.MODE_PRIVATE)

    /**
     * These are only defaults: request derives a per-call client that overrides the call and read
     * timeouts with its own timeout argument, so the 20-second connect and 60-second write limits
     * are the ones that stay in effect.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Used for every request with a JSON body; bodyless non-GET requests send a zero-length body
     * with no media type instead.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** 接口根地址。 */
    var baseUrl: String = normalize((prefs.getString(KEY_BASE, "") ?: "").ifEmpty { DEFAULT_BASE })
        /**
         * Set inside the module so checkAndSaveBaseURL can switch to a candidate address and roll
         * back; the initial value is the stored address, or DEFAULT_BASE when none is stored,
         * passed through normalize.
         */
        internal set

    // ---------- 会话 ----------

    fun hasSession(): Boolean = prefs.getString(KEY_SESSION, "") == "1" && token().isNotEmpty()

    /**
     * These getters return what rememberUser last wrote, and an empty string once clearSession has
     * removed the key.
     */
    fun sessionName(): String = prefs.getString(KEY_NAME, "") ?: ""

    fun sessionPhone(): String = prefs.getString(KEY_PHONE, "") ?: ""

    fun sessionRole(): UserRole = UserRole.from(prefs.getString(KEY_ROLE, "") ?: "")

    fun sessionUserId(): String = prefs.getString(KEY_USER, "") ?: ""

    /**
     * Reads back the enum name written by saveTheme; a missing key or any unknown string gives
     * classic.
     */
    fun storedTheme(): ThemeMode =
        when (prefs.getString(KEY_THEME, "classic")) {
            "light" -> ThemeMode.light
            "dark" -> ThemeMode.dark
            else -> ThemeMode.classic
        }

    /**
     * apply writes asynchronously, but the in-memory prefs already return the new value to
     * storedTheme.
     */
    fun saveTheme(mode: ThemeMode) {
        prefs.edit().putString(KEY_THEME, mode.name).apply()
    }

    // ---------- 认证 ----------

    suspend fun requestSmsCode(phone: String): SmsResult = io {
        try {
            val body = JSONObject().put("phone", phone)
            // Sent without a token and with a 60-second timeout; because the path contains
            // /auth/sms/, a timeout produces request's SMS-specific message that the code may
            // already have arrived.
            val response = request("/api/v2/auth/sms/request", "POST", body, 60, authenticated = false)
            val json = response as? JSONObject
            // developmentCode is passed through only when the server includes it; an empty value
            // becomes null in the result.
            val dev = Jsons.str(json?.opt("developmentCode"))
            val message = Jsons.str(json?.opt("message")).ifEmpty { "验证码已发送" }
            SmsResult(true, message, dev.ifEmpty { null })
        } catch (error: Exception) {
            // Every failure, including transport errors, becomes a failed SmsResult instead of
            // propagating.
            SmsResult(false, error.message ?: "发送失败", null)
        }
    }

    /**
     * On success the token and user go into prefs through rememberSession, which is what makes
     * hasSession true and lets later calls send the bearer header.
     */
    suspend fun login(phone: String, code: String): ActionResult = io {
        try {
            val body = JSONObject().put("phone", phone).put("code", code)
            val response = request("/api/v2/auth/sms/verify", "POST", body, 60, authenticated = false)
            val json = response as? JSONObject
                ?: return@io ActionResult(false, "登录响应无效")
            val token = Jsons.str(json.opt("token"))
            val user = json.optJSONObject("user")
            if (token.isEmpty() || user == null) return@io ActionResult(false, "登录响应无效")
            rememberSession(token, user)
            val expiresAt = Jsons.str(json.opt("expiresAt"))
            // The expiry is stored only when the reply carries one; otherwise any earlier value
            // stays.
            if (expiresAt.isNotEmpty()) prefs.edit().putString(KEY_EXPIRES, expiresAt).apply()
            ActionResult(true, "登录成功")
        } catch (error: Exception) {
            ActionResult(false, error.message ?: "登录失败")
        }
    }

    /** 校验 Cloud API 地址并在成功后保存。 */
    suspend fun checkAndSaveBaseURL(raw: String): ActionResult = io {
        val normalized = normalize(raw)
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://") || normalized.length <= 8) {
            return@io ActionResult(false, "请输入有效的接口地址")
        }
        val previous = baseUrl
        // baseUrl must change before the probe because request builds every URL from it; each
        // failure path below puts the previous value back.
        baseUrl = normalized
        return@io try {
            // The probe is an authenticated /me call, so a 401 from the new address also clears
            // the stored session inside request.
            val me = request("/api/v2/me") as? JSONObject
            val user = me?.optJSONObject("user")
            if (user == null) {
                baseUrl = previous
                return@io ActionResult(false, "接口协议不兼容，请检查 /api/v2")
            }
            rememberUser(user)
            // The address is persisted only after /me returned a user, so an unreachable or
            // incompatible server never becomes the stored default.
            prefs.edit().putString(KEY_BASE, normalized).apply()
            ActionResult(true, "接口连接成功")
        } catch (error: ApiException) {
            baseUrl = previous
            ActionResult(false, error.message ?: "无法连接接口服务")
        }
    }

    /** 提交千川授权原文，返回云端提示。 */
    suspend fun submitQianchuanAuth(raw: String): ActionResult = io {
        try {
            // The pasted authorization text is trimmed before sending; the cloud's message is
            // shown when present, otherwise a default success text.
            val body = JSONObject().put("raw", raw.trim())
            val response = request(
                "/api/v2/qianchuan/official-api/callback", "POST", body, 60,
            ) as? JSONObject
            val message = Jsons.str(response?.opt("message")).ifEmpty { "千川授权已提交并同步" }
            ActionResult(true, message)
        } catch (error: Exception) {
            ActionResult(false, error.message ?: "授权失败")
        }
    }

    // ---------- 快照 ----------

    /**
     * 拉取控制台所需的完整快照：先读取 /me 并记住用户，再并发拉取其余数据。
     */
    suspend fun fetchSnapshot(): DesktopSnapshot = io {
        // Unlike the other calls, a missing or malformed /me throws ApiException to the caller,
        // and nothing else is fetched.
        val meJson = request("/api/v2/me") as? JSONObject
            ?: throw ApiException("账号信息无效")
        val userJson = meJson.optJSONObject("user") ?: throw ApiException("账号信息无效")
        // Refreshing the stored user on each snapshot keeps sessionName, sessionRole and
        // sessionUserId in step with the server.
        rememberUser(userJson)
        // Used as the fallback owner in mapStrategy and the fallback userId in mapSubscription.
        val currentUserId = Jsons.str(userJson.opt("id"))

        // The four requests run as concurrent children; async inherits the Dispatchers.IO context
        // from io, so the blocking calls stay off the main thread, and a failure of the agents or
        // strategies child cancels its siblings and propagates.
        coroutineScope {
            val agentsDeferred = async {
                val array = request("/api/v2/agents") as? JSONArray ?: JSONArray()
                // Only items whose hidden reads as true are dropped; a missing or non-boolean
                // hidden keeps the item because the check is != true.
                jsonObjects(array).filter { Jsons.bool(it.opt("hidden")) != true }
            }
            val strategiesDeferred = async {
                val array = request("/api/v2/strategies") as? JSONArray ?: JSONArray()
                jsonObjects(array).filter { Jsons.bool(it.opt("hidden")) != true }
            }
            val notificationsDeferred = async {
                // Notification failures are swallowed and yield an empty list, so the snapshot
                // still loads without messages.
                runCatching { request("/api/v2/notifications") as? JSONArray ?: JSONArray() }
                    .getOrElse { JSONArray() }
                    .let { jsonObjects(it).filter { notification -> Jsons.bool(notification.opt("hidden")) != true } }
            }
            val runtimeDeferred = async {
                // Only the recentEvents array of the runtime reply is used; any failure or a
                // non-object reply gives no runtime events.
                runCatching { request("/api/v2/cloud-agent/runtime") as? JSONObject }
                    .getOrNull()
                    ?.optJSONArray("recentEvents")
                    ?.let { jsonObjects(it) }
                    ?: emptyList()
            }

            // Agent / 策略请求的异常直接传播。
            val agentsJson = agentsDeferred.await()
            val strategiesJson = strategiesDeferred.await()
            // notificationItems already exclude hidden entries, so the unread count below covers
            // only visible notifications whose read is not true; runtime events are never counted.
            val notificationItems = notificationsDeferred.await()
            val runtimeEvents = runtimeDeferred.await()

            // Strategies are mapped first because mapAgent looks up each agent's strategy by id to
            // fill its name, source and mode.
            val strategies = strategiesJson.map { mapStrategy(it, currentUserId) }
            val agents = agentsJson.map { mapAgent(it, strategies) }

            // These three requests run one after another after the parallel batch; each failure
            // degrades to null or an empty list instead of failing the snapshot.
            val official = runCatching { request("/api/v2/qianchuan/official-api") }
                .getOrNull()
                ?.let { mapOfficial(it as? JSONObject) }
            val providers = runCatching {
                val payload = request("/api/v2/ai/providers") as? JSONObject
                mapProviders(payload?.optJSONArray("providers"))
            }.getOrElse { emptyList() }

            // 订阅失败返回 null，不阻断整体快照。
            val subscription = runCatching {
                val array = request("/api/v2/subscriptions") as? JSONArray ?: JSONArray()
                mapSubscription(array, currentUserId)
            }.getOrNull()

            // The user's id and phone are kept in the session prefs by `rememberUser` above.
            DesktopSnapshot(
                role = UserRole.from(Jsons.str(userJson.opt("role"))),
                userName = Jsons.str(userJson.opt("name")),
                connections = ConnectionStatus(),
                agents = agents,
                strategies = strategies,
                events = mergedEvents(notificationItems, runtimeEvents),
                unreadMessages = notificationItems.count { Jsons.bool(it.opt("read")) != true },
                modelProviders = providers,
                officialApi = official,
                userSubscription = subscription,
            )
        }
    }

    // ---------- Agent / 策略操作 v2 ----------

    suspend fun createAgent(draft: AgentDraft): AgentResult = io {
        // Material rules are checked before any request, and the validation text becomes the
        // failure message.
        val materialError = HgAgentParameters.validateMaterials(draft.chaseMaterials ?: emptyMap())
        if (materialError != null) return@io AgentResult(false, materialError, null)
        try {
            // Create adds the platform, the shop and an always empty goal to the shared body.
            val body = agentBody(draft)
                .put("platform", "douyin")
                .put("shopId", draft.shopId)
                .put("goal", JSONObject())
            // The reply is mapped with an empty strategy list, so the returned agent's
            // strategyName falls back to its strategy id and its source and mode to merchant and
            // manual.
            val response = request("/api/v2/agents", "POST", body, 60) as? JSONObject
            if (response == null) {
                return@io AgentResult(false, "Agent创建失败", null)
            }
            // A non-object reply is reported as a failure above even though the HTTP call
            // succeeded.
            AgentResult(true, "Agent已创建", mapAgent(response, emptyList()))
        } catch (error: Exception) {
            AgentResult(false, error.message ?: "创建失败", null)
        }
    }

    /**
     * The body matches `createAgent` except that `platform`, `shopId` and `goal` are not sent.
     */
    suspend fun updateAgent(agentId: String, draft: AgentDraft): ActionResult = io {
        val chaseError = HgAgentParameters.validateMaterials(draft.chaseMaterials ?: emptyMap())
        chaseError?.let { return@io ActionResult(false, it) }
        try {
            val body = agentBody(draft)
            // The reply body is ignored; any 2xx counts as saved.
            request("/api/v2/agents/${escape(agentId)}", "PUT", body, 60)
            ActionResult(true, "Agent修改已保存")
        } catch (error: Exception) {
            ActionResult(false, error.message ?: "保存失败")
        }
    }

    /**
     * The body that create and update share. `strategyParameters` carries the chase materials and
     * the time plan, merged over the draft's existing parameters; an empty operation mode falls
     * back to multi_product_multi_link for `businessMode`. Official API mode always sends
     * browserInstanceId "official_api" instead of the draft's value. Otherwise `adAccountId` and
     * `targetId` also go out as `storeId` and `tiktokAccountId`, together with `browserInstanceId`.
     */
    private fun agentBody(draft: AgentDraft): JSONObject {
        val body = JSONObject()
            .put("name", draft.name)
            .put("scene", draft.scene.raw)
            .put("executionMode", draft.executionMode.raw)
            .put("operationMode", draft.operationMode)
            .put("businessMode", draft.operationMode.ifEmpty { "multi_product_multi_link" })
            .put("strategyId", draft.strategyId)
            .put("strategyVersion", draft.strategyVersion)
            .put("targetRoi", draft.targetRoi)
            .put("breakEvenRoi", draft.breakEvenRoi)
            .put("budgetLimit", draft.budgetLimit)
            .put("strategyParameters", HgAgentParameters.make(draft))
        // Both ids go out in every mode; only the non-official branch also copies them into
        // storeId and tiktokAccountId.
        body.put("adAccountId", draft.adAccountId)
        body.put("targetId", draft.targetId)
        if (draft.executionMode == ExecutionMode.officialApi) {
            body.put("browserInstanceId", "official_api")
        } else {
            body.put("browserInstanceId", draft.browserInstanceId)
            body.put("storeId", draft.adAccountId)
            body.put("tiktokAccountId", draft.targetId)
        }
        return body
    }

    /** 单个 Agent 操作；`delivery-combination` 只保存组合配置，不启动 Agent。 */
    suspend fun executeAgentAction(
        agentId: String,
        action: String,
        combinationKey: String = "",
    ): ActionResult = io {
        try {
            // This branch ignores the reply and returns before the routing table is consulted.
            if (action == "delivery-combination") {
                request(
                    "/api/v2/agents/${escape(agentId)}/delivery-combination",
                    "POST",
                    JSONObject().put("combinationKey", combinationKey),
                    20,
                )
                return@io ActionResult(true, "投放组合已保存")
            }
            // `agentId` is escaped. The app's own actions (start, resume, pause, takeover, stop,
            // inspect, observe, reset_quota) take their endpoint, body and success text from the
            // routing table; any other `action` is used as the last path segment as given.
            val route = agentActionRoute(action, combinationKey)
            // When agentActionRoute returns a route, its first part is the path segment, its
            // second the fallback message and its third the body; with no route the body is null,
            // so request sends an empty POST body.
            val obj = request(
                "/api/v2/agents/${escape(agentId)}/${route?.first ?: action}", "POST", route?.third, 20,
            ) as? JSONObject
            val status = Jsons.str(obj?.opt("status"))
            val severity = Jsons.str(obj?.opt("severity"))
            // A 2xx reply can still be a failure: status locked_by_browser or severity warning
            // makes the result unsuccessful, for example {"severity":"warning","message":"x"}
            // gives ActionResult(false, "x").
            val locked = status == "locked_by_browser" || severity == "warning"
            // The local texts apply only when there is no route, and any message from the server
            // wins over both them and the locked text.
            val fallback = route?.second ?: when (action) {
                "activate" -> "Agent已启动"
                "pause" -> "Agent已暂停"
                "delete" -> "Agent已删除"
                "delivery-start" -> "投放指令已下发"
                "delivery-pause" -> "暂停指令已下发"
                "delivery-stop" -> "结束投放指令已下发"
                else -> "操作已完成"
            }
            val message = Jsons.str(obj?.opt("message")).ifEmpty {
                if (locked) "浏览器资源已被占用，请重试其他浏览器资源" else fallback
            }
            ActionResult(!locked, message)
        } catch (error: ApiException) {
            ActionResult(false, error.message ?: "操作失败")
        }
    }

    suspend fun synthesizeStrategyParameters(
        goal: String,
        idea: String,
        provider: String,
        model: String,
        mode: StrategyMode,
        scene: SceneType,
        toolAllowlist: List<String>,
    ): SynthesizeResult = io {
        // The arguments are reordered for the package-level function and provider and model are
        // trimmed; that function then leaves blank values out of the body.
        requestParameterSynthesis(mode, scene, goal, idea, toolAllowlist, provider.trim(), model.trim())
    }

    /** The other synthesis endpoint, with the result mapped onto the model; kept beside the one the store calls. */
    suspend fun synthesizeStrategyTemplate(
        goal: String,
        idea: String,
        provider: String,
        model: String,
        mode: StrategyMode,
        scene: SceneType,
        toolAllowlist: List<String>,
    ): SynthesizeResult = io {
        try {
            val body = JSONObject()
                .put("mode", mode.raw)
                .put("scene", scene.raw)
                .put("goal", goal)
                .put("humanIdea", idea)
                .put("toolAllowlist", JSONArray(toolAllowlist))
            // This endpoint takes the keys modelProvider and modelName, while the parameters
            // endpoint takes provider and model; blank values are left out.
            val provKey = provider.trim()
            if (provKey.isNotEmpty()) body.put("modelProvider", provKey)
            val modKey = model.trim()
            if (modKey.isNotEmpty()) body.put("modelName", modKey)
            // Synthesis gets a 120-second timeout, which request also applies to reading the
            // reply.
            val obj = request("/api/v2/strategies/synthesize", "POST", body, 120) as? JSONObject
            // A reply that is not an object still yields success, with empty values and a null IR.
            SynthesizeResult(
                rationale = rationaleText(obj?.opt("rationale")),
                parameters = Jsons.numericMap(obj?.opt("parameterValues")).orEmpty(),
                ir = mapStrategyIR(obj?.opt("strategyIR")),
            )
        } catch (error: ApiException) {
            // The error text is returned in the rationale slot, with no parameters and a null IR.
            SynthesizeResult(error.message ?: "AI 生成失败", emptyMap(), null)
        }
    }

    /**
     * Both go through saveStrategy inside io; a null id selects create (POST), a non-null id
     * selects update (PUT).
     */
    suspend fun createStrategy(draft: StrategyDraft): StrategyResult = io { saveStrategy(null, draft) }

    suspend fun updateStrategy(strategyId: String, draft: StrategyDraft): StrategyResult = io { saveStrategy(strategyId, draft) }

    suspend fun copyStrategy(strategyId: String, newName: String): StrategyResult = io {
        try {
            val body = JSONObject().put("name", newName)
            // Uses request's default 30-second timeout.
            val response = request(
                "/api/v2/strategies/${escape(strategyId)}/copy", "POST", body,
            ) as? JSONObject
            if (response == null) {
                return@io StrategyResult(false, "策略复制响应无效", null)
            }
            // The copy is mapped with the signed-in user as fallback owner when the reply has no
            // ownerId.
            StrategyResult(true, "策略复制成功", mapStrategy(response, sessionUserId()))
        } catch (error: Exception) {
            StrategyResult(false, error.message ?: "复制失败", null)
        }
    }

    /**
     * 通过服务器的千川代理读取计划列表。A blank account id gives no plans without a request, and
     * any failure gives an empty list, so callers cannot tell "no plans" from "request failed".
     */
    suspend fun fetchOfficialPlans(adAccountId: String, scene: SceneType): List<OfficialPlanOption> = io {
        fetchMainPlanList(adAccountId, scene)
    }

    /** The plan list through the promotion list proxy; kept beside the one the store calls. */
    suspend fun fetchPromotionPlans(adAccountId: String, scene: SceneType): List<OfficialPlanOption> = io {
        try {
            // A non-object reply gives an empty list, the same as a failed request.
            val response = request(
                "/api/v2/qianchuan/official-api/promotion/ad/list", "POST",
                JSONObject().put("adAccountId", adAccountId),
            ) as? JSONObject ?: return@io emptyList<OfficialPlanOption>()
            // Plans are deduplicated by id, and the scene comes from each plan's marketing goal
            // before falling back to the scene asked for.
            extractOfficialPlans(response, scene)
        } catch (error: ApiException) {
            emptyList()
        }
    }

    suspend fun checkoutSubscription(plan: String, paymentMethod: String): ActionResult = io {
        try {
            val body = JSONObject()
                .put("plan", plan)
                .put("platform", "douyin")
                .put("paymentMethod", paymentMethod)
            // The platform is always sent as douyin; the server's message is shown when present.
            val response = request("/api/v2/subscriptions/checkout", "POST", body) as? JSONObject
            ActionResult(true, Jsons.str(response?.opt("message")).ifEmpty { "会员订阅开通成功" })
        } catch (error: Exception) {
            ActionResult(false, error.message ?: "开通失败")
        }
    }

    suspend fun markNotificationsRead(ids: List<String>) = io {
        // An empty list sends nothing.
        if (ids.isEmpty()) return@io
        try {
            val body = JSONObject().put("ids", JSONArray(ids))
            // Failures are swallowed, so marking as read is best effort and the caller gets no
            // signal.
            request("/api/v2/notifications/read", "POST", body)
        } catch (_: ApiException) {
        }
    }

    // ---------- 会话辅助 ----------

    fun logout() = clearSession()

    suspend fun qianchuanAuthorizeURL(): String? = io {
        try {
            val payload = request("/api/v2/qianchuan/official-api/authorize-url") as? JSONObject
            val url = Jsons.str(payload?.opt("authorizationUrl"))
            // Only values beginning with "http", which includes https, are returned; anything
            // else, like an error, gives null.
            if (url.startsWith("http")) url else null
        } catch (_: Exception) {
            null
        }
    }

    /** 对单个 Agent 做诊断（服务器端 AI，失败回退确定性方案）。 */
    suspend fun diagnose(agent: Agent): DiagnosisReport = io {
        try {
            val body = JSONObject().put("agentId", agent.id).put("deep", true)
            // deep is always true and the call may take up to 90 seconds; a non-object reply still
            // builds a report with empty fields and confidence 0.0.
            val obj = request("/api/v2/agents/${escape(agent.id)}/diagnose", "POST", body, 90) as? JSONObject
            // The decision and the recommended prompt are the recommended actions; the evidence
            // and the missing data follow the risks among the root causes.
            DiagnosisReport(
                generatedAt = Instant.now().toString(),
                mainPlanId = agent.targetId,
                problemHeadline = Jsons.str(obj?.opt("conclusion")),
                summary = Jsons.str(obj?.opt("reason")),
                rootCauses = Jsons.strings(obj?.opt("risks")) + Jsons.strings(obj?.opt("evidence")) +
                    Jsons.strings(obj?.opt("missingData")).map { "缺少数据：$it" },
                confidenceScore = Jsons.dbl(obj?.opt("confidence")) ?: 0.0,
                recommendedActions = listOf(
                    Jsons.str(obj?.opt("decision")).ifEmpty { Jsons.str(obj?.opt("action")) },
                    Jsons.str(obj?.opt("recommendedPrompt")),
                ).filter { it.isNotEmpty() },
            )
        } catch (error: ApiException) {
            // Only ApiException triggers the local fallback, the 3-day analysis summary. Its summary
            // is prefixed so the user can see that server diagnosis was skipped.
            val local = localDiagnose(agent)
            local.copy(summary = "服务器诊断不可用，已回退确定性规则：${local.summary}")
        }
    }

    /**
     * 官方素材列表（服务器端千川代理）：the last 7 days of creative analysis, summed per material.
     * A blank account id gives an empty list without a request.
     */
    suspend fun fetchOfficialMaterials(adAccountId: String, scene: SceneType): List<OfficialMaterial> = io {
        fetchMaterialsFromAnalysis(adAccountId, scene)
    }

    /** 官方素材列表（服务器端千川代理）, read from the material list endpoints; kept beside the one the store calls. */
    suspend fun fetchListedMaterials(adAccountId: String, scene: SceneType): List<OfficialMaterial> = io {
        try {
            // The live scene has its own list path; every other scene uses the promotion material
            // list.
            val path = if (scene == SceneType.live)
                "/api/v2/qianchuan/official-api/live-promotion/material/list"
            else "/api/v2/qianchuan/official-api/promotion/material/list"
            val response = request(path, "POST", JSONObject().put("adAccountId", adAccountId)) as? JSONObject
                ?: return@io emptyList<OfficialMaterial>()
            // Results may be wrapped in data or sit at the top level of the reply.
            val data = response.optJSONObject("data") ?: response
            val arrays = listOf("list", "rows", "records", "items", "assets", "materials")
            // Arrays under all six keys are concatenated, not just the first one found, so an item
            // listed under two keys appears twice.
            arrays.flatMap { key -> data.optJSONArray(key)?.let(::jsonObjects) ?: emptyList() }
                .mapIndexed { index, item ->
                    OfficialMaterial(
                        id = firstString(item, listOf("id", "material_id", "materialId", "asset_id")),
                        title = firstString(item, listOf("name", "title", "material_name")),
                        conversions = firstString(item, listOf("conversions", "conversion")).toDoubleOrNull()?.toInt() ?: 0,
                        payRoi = firstString(item, listOf("roi2", "roi")).toDoubleOrNull() ?: 0.0,
                    )
                }
                .filter { it.id.isNotEmpty() }
        } catch (_: ApiException) {
            emptyList()
        }
    }

    /**
     * Blocking; createStrategy and updateStrategy call it inside io.
     */
    private fun saveStrategy(strategyId: String?, draft: StrategyDraft): StrategyResult {
        // A parameterJson that Jsons.obj cannot read as an object falls back to an empty object.
        val parameterJson = Jsons.obj(draft.parameterJson)?.toString() ?: "{}"
        val parameterJsonObj = JSONObject(parameterJson)
        // Draft values override matching keys: parameterJson {"a":1,"b":2} with parameterValues
        // {"b":5} gives {"a":1,"b":5}.
        for ((key, value) in draft.parameterValues) parameterJsonObj.put(key, value)
        val operationMode = draft.operationMode.ifEmpty { "multi_product_multi_link" }
        // On create only draft.parameterValues are sent; on update the merged object is sent, so
        // keys found only in parameterJson survive an edit.
        val body = JSONObject()
            .put("name", draft.name)
            .put("description", draft.description)
            .put("mode", draft.mode.raw)
            .put("scene", draft.scene.raw)
            .put("businessMode", operationMode)
            .put("executionMode", draft.executionMode.raw)
            .put("platform", "douyin")
            .put("goal", draft.goal)
            .put("humanIdea", draft.humanIdea)
            .put("modelProvider", draft.modelProvider)
            .put("modelName", draft.modelName)
            .put("toolAllowlist", JSONArray(draft.toolAllowlist))
            .put("parameterValues", if (strategyId == null) JSONObject().apply { for ((k, v) in draft.parameterValues) put(k, v) } else parameterJsonObj)
        // The check interval and the failure limit are sent only on update.
        if (strategyId != null) {
            body.put("checkIntervalMinutes", draft.checkIntervalMinutes)
            body.put("maxConsecutiveFailures", draft.maxConsecutiveFailures)
        }
        // In human-plus-AI mode a parameter draft marked as confirmed on the device is attached,
        // with requiresHumanConfirmation false.
        if (draft.mode == StrategyMode.humanAi) {
            body.put("aiParameterDraft", JSONObject()
                .put("requiresHumanConfirmation", false)
                .put("humanIdea", draft.humanIdea)
                .put("status", "confirmed_on_device"))
        }
        val ir = Jsons.obj(draft.strategyIrJson)
        // The IR is sent only when it parses to an object that has a "meta" key; otherwise the
        // field is left out.
        if (ir != null && ir.has("meta")) body.put("strategyIR", ir)
        return try {
            val path = if (strategyId == null) "/api/v2/strategies" else "/api/v2/strategies/${escape(strategyId)}"
            val method = if (strategyId == null) "POST" else "PUT"
            // A non-object reply ends in a failed result with no strategy, even on a 2xx status.
            val response = request(path, method, body, 30) as? JSONObject
                ?: return StrategyResult(false, "策略响应无效", null)
            val message = if (strategyId == null) "策略已保存" else "策略修改已保存"
            StrategyResult(true, message, mapStrategy(response, sessionUserId()))
        } catch (error: Exception) {
            StrategyResult(false, error.message ?: "保存失败", null)
        }
    }

    /**
     * 读取千川分析数据：云端 /analysis/data。
     * 返回 records 与服务器消息；失败时返回空列表与错误信息。
     */
    internal fun fetchAnalysis(
        adAccountId: String,
        dimension: String,
        scene: SceneType,
        grain: String,
        startDate: String,
        endDate: String,
        adIds: List<String>,
    ): Pair<List<JSONObject>, String> = try {
        // Blocking and not wrapped in io, so callers must already be on a background thread.
        val body = JSONObject()
            .put("adAccountId", adAccountId)
            .put("dimension", dimension)
            .put("scene", scene.raw)
            .put("grain", grain)
            .put("startDate", startDate)
            .put("endDate", endDate)
            .put("adIds", JSONArray(adIds))
        // A non-object reply is treated as an empty object, giving no records and an empty
        // message.
        val payload = request("/api/v2/qianchuan/official-api/analysis/data", "POST", body, 90) as? JSONObject
            ?: JSONObject()
        val records = Jsons.objects(payload.opt("records"))
        records to Jsons.str(payload.opt("message"))
    } catch (error: Exception) {
        // Any exception gives an empty list with its message, so an empty message by itself does
        // not mean the request succeeded.
        emptyList<JSONObject>() to (error.message ?: "")
    }

    // ---------- 传输 ----------

    /**
     * 同步传输：调用方须置于 Dispatchers.IO。
     *
     * @param body 非空时按 JSON 发送；为 null 且方法非 GET 时发送空正文。
     */
    internal fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        timeout: Long = 30,
        authenticated: Boolean = true,
    ): Any {
        // A missing leading slash is added: "api/v2/me" becomes baseUrl + "/api/v2/me".
        val url = baseUrl + if (path.startsWith("/")) path else "/$path"
        // newBuilder shares the base client's connection pool and dispatcher; the timeout argument
        // bounds both the whole call and each read.
        val client = http.newBuilder()
            .callTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .build()

        val builder = Request.Builder().url(url).header("Accept", "application/json")
        when {
            body != null -> builder.method(method, body.toString().toRequestBody(jsonType))
            // OkHttp requires a body for methods such as POST and PUT, so a bodyless non-GET call
            // sends zero bytes with no content type.
            method != "GET" -> builder.method(method, ByteArray(0).toRequestBody(null))
            else -> builder.get()
        }
        // With no stored token the request goes out without an Authorization header instead of
        // failing.
        if (authenticated) {
            val token = token()
            if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        }

        val response = try {
            client.newCall(builder.build()).execute()
        } catch (error: Exception) {
            // Besides SocketTimeoutException, any error whose message contains "timeout" counts as
            // a timeout.
            val timedOut = error is SocketTimeoutException ||
                error.message?.contains("timeout", ignoreCase = true) == true
            when {
                // Every transport failure becomes an ApiException, so callers that catch only
                // ApiException still see network errors as results.
                timedOut && path.contains("/auth/sms/") ->
                    throw ApiException("短信通道响应较慢。验证码可能已经发到手机，请先查看短信；若没有收到，等 60 秒后再获取。")
                timedOut -> throw ApiException("请求超时，请稍后重试")
                else -> throw ApiException("无法连接火圭服务（$baseUrl）")
            }
        }

        // use closes the response, including on the error path below.
        response.use {
            val raw = it.body?.string().orEmpty()
            // Blank text or text that is neither an array nor an object, such as an HTML error
            // page, becomes an empty JSONObject.
            val payload: Any = when {
                raw.isBlank() -> JSONObject()
                raw.trim().startsWith("[") -> JSONArray(raw)
                raw.trim().startsWith("{") -> JSONObject(raw)
                else -> JSONObject()
            }
            // The status is checked after parsing so that the error body can supply the message.
            if (it.code !in 200..299) {
                // Only authenticated calls clear the session on 401, so a rejected SMS or login
                // attempt leaves any stored session alone.
                if (it.code == 401 && authenticated) clearSession()
                throw ApiException(errorMessage(payload, it.code, path))
            }
            // Callers receive a JSONObject or a JSONArray and narrow it with as?.
            return payload
        }
    }

    /**
     * The message is taken from error, then message, then a generic text; for example a 500 reply
     * with {} on /api/v2/agents gives the generic text with status 500 and that path.
     */
    private fun errorMessage(json: Any, status: Int, path: String): String {
        val obj = json as? JSONObject
        if (obj != null) {
            Jsons.str(obj.opt("error")).takeIf { it.isNotEmpty() }?.let { return it }
            Jsons.str(obj.opt("message")).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return if (status == 401) "登录已失效，请重新登录" else "请求失败（${status}）$path"
    }

    // ---------- 会话存储 ----------

    private fun token(): String = prefs.getString(KEY_TOKEN, "") ?: ""

    /**
     * The base address and the theme are kept; setting the session flag to empty makes hasSession
     * false even if an edit elsewhere leaves a token.
     */
    private fun clearSession() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER)
            .remove(KEY_PHONE)
            .remove(KEY_NAME)
            .remove(KEY_ROLE)
            .remove(KEY_EXPIRES)
            .putString(KEY_SESSION, "")
            .apply()
    }

    /**
     * The token and the session flag are saved first, then the user fields in a separate edit.
     */
    private fun rememberSession(token: String, user: JSONObject) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_SESSION, "1")
            .apply()
        rememberUser(user)
    }

    /**
     * Missing user fields are stored as empty strings, overwriting earlier values.
     */
    private fun rememberUser(user: JSONObject) {
        prefs.edit()
            .putString(KEY_USER, Jsons.str(user.opt("id")))
            .putString(KEY_PHONE, Jsons.str(user.opt("phone")))
            .putString(KEY_NAME, Jsons.str(user.opt("name")))
            .putString(KEY_ROLE, Jsons.str(user.opt("role")))
            .apply()
    }

    // ---------- 解析 ----------

    internal fun mapStrategy(item: JSONObject, userId: String): Strategy {
        val scene = SceneType.from(Jsons.str(item.opt("scene")))
        // Falls back to the allowedActions key when toolAllowlist is absent or empty.
        val toolAllowlist = Jsons.strings(item.opt("toolAllowlist")).ifEmpty {
            Jsons.strings(item.opt("allowedActions"))
        }
        val updatedAt = Jsons.date(item.opt("updatedAt")).ifEmpty { Jsons.date(item.opt("createdAt")) }
        // Without a mode, the type key decides: hybrid becomes human_ai, ai becomes ai_autonomous,
        // and anything else, including no type, becomes manual.
        val legacyType = Jsons.str(item.opt("type"))
        val mode = StrategyMode.from(Jsons.str(item.opt("mode")).ifEmpty {
            when (legacyType) {
                "hybrid" -> "human_ai"
                "ai" -> "ai_autonomous"
                else -> "manual"
            }
        })
        // version is at least 1, so 0 or a missing value reads as 1; the raw text of
        // parameterValues and strategyIR is kept alongside the parsed forms.
        return Strategy(
            id = Jsons.str(item.opt("id")),
            name = Jsons.str(item.opt("name")),
            description = Jsons.str(item.opt("description")),
            mode = mode,
            source = StrategySource.from(Jsons.str(item.opt("source"))),
            scene = scene,
            businessMode = mapBusinessMode(Jsons.str(item.opt("operationMode")), scene),
            executionMode = ExecutionMode.from(Jsons.str(item.opt("executionMode"))),
            platform = Jsons.str(item.opt("platform")).ifEmpty { "douyin" },
            ownerId = Jsons.str(item.opt("ownerId")).ifEmpty { userId },
            ownerName = Jsons.str(item.opt("ownerName")),
            status = Jsons.str(item.opt("status")).ifEmpty { "draft" },
            version = max(Jsons.int(item.opt("version")), 1),
            usageCount = Jsons.int(item.opt("usageCount")),
            goal = Jsons.str(item.opt("goal")).ifEmpty { null },
            humanIdea = Jsons.str(item.opt("humanIdea")).ifEmpty { null },
            modelProvider = Jsons.str(item.opt("modelProvider")).ifEmpty { null },
            modelName = Jsons.str(item.opt("modelName")).ifEmpty { null },
            toolAllowlist = toolAllowlist,
            strategyIR = mapStrategyIR(item.opt("strategyIR")),
            parameterValues = Jsons.numericMap(item.opt("parameterValues")),
            signature = Jsons.str(item.opt("signature")).ifEmpty { null },
            updatedAt = updatedAt,
            operationMode = Jsons.str(item.opt("operationMode")).ifEmpty { null },
            hidden = Jsons.bool(item.opt("hidden")) ?: false,
            parameterJson = Jsons.text(item.opt("parameterValues")),
            strategyIrJson = Jsons.text(item.opt("strategyIR")),
        )
    }

    /** 解析策略 IR 对象（后端下发的结构化策略表达）。 */
    internal fun mapStrategyIR(value: Any?): StrategyIR? {
        // A value that is not an object, or an empty object, gives no IR at all.
        val obj = Jsons.obj(value) ?: return null
        if (obj.length() == 0) return null
        // Rules with neither a metric nor an action are dropped; a rule without an id gets a
        // random UUID, so its id changes on every parse.
        val rules = Jsons.objects(obj.opt("rules")).mapNotNull { rule ->
            val metric = Jsons.str(rule.opt("metric"))
            val action = Jsons.str(rule.opt("action"))
            if (metric.isEmpty() && action.isEmpty()) null else StrategyRule(
                id = Jsons.str(rule.opt("id")).ifEmpty { UUID.randomUUID().toString() },
                conditionDescription = Jsons.str(rule.opt("conditionDescription")),
                metric = metric,
                operator = Jsons.str(rule.opt("operator")),
                threshold = Jsons.dbl(rule.opt("threshold")) ?: 0.0,
                action = action,
            )
        }
        // The version defaults to "1" and missing parameters to an empty map.
        return StrategyIR(
            name = Jsons.str(obj.opt("name")),
            version = Jsons.str(obj.opt("version")).ifEmpty { "1" },
            description = Jsons.str(obj.opt("description")),
            rules = rules,
            parameters = Jsons.numericMap(obj.opt("parameters")) ?: emptyMap(),
        )
    }

    /** rationale 字段可能为字符串，也可能为 { summary } 对象。 */
    internal fun rationaleText(value: Any?): String = when (value) {
        is String -> value
        is JSONObject ->
            Jsons.str(value.opt("summary")).ifEmpty { value.toString() }
        else -> ""
    }

    internal fun mapAgent(item: JSONObject, strategies: List<Strategy>): Agent {
        val scene = SceneType.from(Jsons.str(item.opt("scene")))
        val loopStage = Jsons.str(item.opt("loopStage"))
        // A paused status is split by loop stage into environment and user pauses by
        // mapAgentStatus.
        val status = mapAgentStatus(Jsons.str(item.opt("status")), loopStage)
        val strategyId = Jsons.str(item.opt("strategyId"))
        val strategy = strategies.firstOrNull { it.id == strategyId }
        val executionMode = ExecutionMode.from(Jsons.str(item.opt("executionMode")))
        // shopId falls back to storeId, the key agentBody fills for non-official agents.
        val storeLabel = Jsons.str(item.opt("shopId")).ifEmpty { Jsons.str(item.opt("storeId")) }
        // The agent's own version wins; otherwise the matched strategy's version, or "1" when no
        // strategy matches.
        val strategyVersion = Jsons.str(item.opt("strategyVersion")).ifEmpty {
            (strategy?.version ?: 1).toString()
        }
        // Records missing a lifecycle status count as executed; a missing id becomes a random
        // UUID.
        val controlRecords = Jsons.objects(item.opt("controlActionRecords")).map { record ->
            ControlActionRecord(
                id = Jsons.str(record.opt("id")).ifEmpty { UUID.randomUUID().toString() },
                timestamp = Jsons.date(record.opt("recordedAt")),
                toolName = Jsons.str(record.opt("toolName")),
                targetType = Jsons.str(record.opt("kind")),
                targetId = Jsons.str(record.opt("planId")),
                reason = Jsons.str(record.opt("reason")),
                status = Jsons.str(record.opt("lifecycleStatus")).ifEmpty { "executed" },
            )
        }
        // The parsed control state may be null, in which case the spend and live broadcast fields
        // derived from it are null too.
        val snapshot = HgDeliveryParser.parse(item.opt("controlState"))
        // Several fields fall back: lastCycleAt to lastRunAt, a zero cycleCount to runCount,
        // nextCycleAt to nextTickAt, and empty dates become null; an official-API agent with no
        // browser id reads as "official_api".
        return Agent(
            id = Jsons.str(item.opt("id")),
            name = Jsons.str(item.opt("name")),
            platform = Jsons.str(item.opt("platform")).ifEmpty { "douyin" },
            scene = scene,
            businessMode = mapBusinessMode(Jsons.str(item.opt("operationMode")), scene),
            executionMode = executionMode,
            strategyId = strategyId,
            strategyVersion = strategyVersion,
            strategyName = strategy?.name ?: strategyId,
            strategySource = strategy?.source ?: StrategySource.merchant,
            strategyMode = strategy?.mode ?: StrategyMode.manual,
            status = status,
            loopStage = mapLoopStage(loopStage, status),
            browserInstanceId = Jsons.str(item.opt("browserInstanceId"))
                .ifEmpty { if (executionMode == ExecutionMode.officialApi) "official_api" else "" },
            shopId = storeLabel,
            adAccountId = Jsons.str(item.opt("adAccountId")),
            targetId = Jsons.str(item.opt("targetId")),
            targetRoi = Jsons.dbl(item.opt("targetRoi")) ?: 0.0,
            breakEvenRoi = Jsons.dbl(item.opt("breakEvenRoi")) ?: 0.0,
            budgetLimit = Jsons.dbl(item.opt("budgetLimit")) ?: 0.0,
            budgetSpent = Jsons.dbl(item.opt("budgetSpent")) ?: 0.0,
            revenue = Jsons.dbl(item.opt("revenue")) ?: 0.0,
            actualRoi = Jsons.dbl(item.opt("actualRoi")),
            lastHourSpend = snapshot?.lastHourSpend,
            yesterdaySpend = snapshot?.yesterdaySpend,
            lastObservedAt = Jsons.date(item.opt("lastObservedAt")).ifEmpty { null },
            lastCycleAt = Jsons.date(item.opt("lastCycleAt")).ifEmpty { Jsons.date(item.opt("lastRunAt")) }.ifEmpty { null },
            cycleCount = Jsons.int(item.opt("cycleCount")).let { if (it == 0) Jsons.int(item.opt("runCount")) else it },
            lastDecision = Jsons.str(item.opt("lastDecision")).ifEmpty { null },
            lastDecisionReason = Jsons.str(item.opt("lastDecisionReason")).ifEmpty { null },
            lastAction = Jsons.str(item.opt("lastAction")).ifEmpty { null },
            lastDataSource = Jsons.str(item.opt("lastDataSource")).ifEmpty {
                // The trailing ifEmpty turns the empty string left for non-official agents into
                // null.
                if (executionMode == ExecutionMode.officialApi) "official_api" else ""
            }.ifEmpty { null },
            runtimeHost = Jsons.str(item.opt("runtimeHost")).ifEmpty { null },
            controlState = snapshot,
            controlActionRecords = controlRecords.ifEmpty { null },
            updatedAt = Jsons.date(item.opt("updatedAt")),
            operationMode = Jsons.str(item.opt("operationMode")).ifEmpty { null },
            liveBroadcastState = snapshot?.liveBroadcastState,
            serverLoopStage = loopStage.ifEmpty { null },
            strategyParametersJson = Jsons.text(item.opt("strategyParameters")),
            nextTickAt = Jsons.date(item.opt("nextCycleAt")).ifEmpty { Jsons.date(item.opt("nextTickAt")) }.ifEmpty { null },
            surface = HgAgentSurfaceBuilder.build(
                item.opt("controlState"),
                item.opt("strategyParameters"),
                item.opt("controlActionRecords"),
            ),
        )
    }

    /** 取当前订阅：平台订阅优先，其中优先 active 状态，否则取第一条。 */
    internal fun mapSubscription(items: JSONArray?, userId: String): UserSubscription? {
        val all = jsonObjects(items ?: JSONArray())
        val platform = all.filter { Jsons.str(it.opt("kind")) == "platform" }
        val candidates = platform.ifEmpty { all }
        val current =
            candidates.firstOrNull { Jsons.str(it.opt("status")) == "active" } ?: candidates.firstOrNull() ?: return null
        return UserSubscription(
            id = Jsons.str(current.opt("id")),
            userId = Jsons.str(current.opt("userId")).ifEmpty { userId },
            plan = Jsons.str(current.opt("plan")).ifEmpty { "monthly" },
            status = Jsons.str(current.opt("status")),
            startsAt = Jsons.date(current.opt("startsAt")),
            endsAt = Jsons.date(current.opt("endsAt")),
            price = Jsons.dbl(current.opt("price")) ?: 0.0,
        )
    }

    /**
     * The provider key falls back from id to provider, and modelList holds only defaultModel, or
     * nothing when it is empty.
     */
    internal fun mapProviders(items: JSONArray?): List<ModelProviderInfo> {
        return jsonObjects(items ?: JSONArray()).map { provider ->
            val defaultModel = Jsons.str(provider.opt("defaultModel"))
            ModelProviderInfo(
                provider = Jsons.str(provider.opt("id")).ifEmpty { Jsons.str(provider.opt("provider")) },
                name = Jsons.str(provider.opt("name")),
                enabled = Jsons.bool(provider.opt("enabled")) ?: false,
                modelList = if (defaultModel.isEmpty()) emptyList() else listOf(defaultModel),
            )
        }
    }

    /**
     * Account ids fall back to advertiserId, and a missing status reads as not_configured.
     */
    internal fun mapOfficial(item: JSONObject?): QianchuanOfficialApiStatus? {
        if (item == null) return null
        val accounts = Jsons.objects(item.opt("accounts")).map { account ->
            OfficialAccount(
                id = Jsons.str(account.opt("id")).ifEmpty { Jsons.str(account.opt("advertiserId")) },
                name = Jsons.str(account.opt("name")),
                shopId = Jsons.str(account.opt("shopId")).ifEmpty { null },
                advertiserId = Jsons.str(account.opt("advertiserId")).ifEmpty { null },
                status = Jsons.str(account.opt("status")),
            )
        }
        return QianchuanOfficialApiStatus(
            appId = Jsons.str(item.opt("appId")),
            callbackUrl = Jsons.str(item.opt("callbackUrl")),
            authorizationUrl = Jsons.str(item.opt("authorizationUrl")),
            status = Jsons.str(item.opt("status")).ifEmpty { "not_configured" },
            authorizedAccounts = Jsons.int(item.opt("authorizedAccounts")),
            accounts = accounts,
        )
    }

    /** 合并通知与运行时事件，按时间倒序，保留最近 80 条。 */
    internal fun mergedEvents(notifications: List<JSONObject>, runtime: List<JSONObject>): List<AuditEvent> {
        // Runtime events are always shown as unread and use the agent id, kind and severity from
        // the event.
        val runtimeEvents = runtime.map { event ->
            AuditEvent(
                id = Jsons.str(event.opt("id")),
                agentId = Jsons.str(event.opt("agentId")).ifEmpty { null },
                kind = EventKind.from(Jsons.str(event.opt("kind"))),
                severity = Jsons.str(event.opt("severity")).ifEmpty { "info" },
                title = Jsons.str(event.opt("title")).ifEmpty { "Cloud API Runtime" },
                summary = Jsons.str(event.opt("summary")),
                occurredAt = Jsons.date(event.opt("occurredAt")),
                isRead = false,
            )
        }
        val notificationEvents = notifications.map { item ->
            val type = Jsons.str(item.opt("type"))
            val kind = when (type) {
                "risk" -> EventKind.risk
                "approval" -> EventKind.approval
                else -> EventKind.system
            }
            // Notifications never carry an agent id and are always flagged `markable`. Only type
            // "risk" gets severity "warning"; every other type gets "info".
            AuditEvent(
                id = Jsons.str(item.opt("id")),
                agentId = null,
                kind = kind,
                severity = if (kind == EventKind.risk) "warning" else "info",
                title = Jsons.str(item.opt("title")).ifEmpty { "系统消息" },
                summary = Jsons.str(item.opt("message")),
                occurredAt = Jsons.date(item.opt("createdAt")),
                isRead = Jsons.bool(item.opt("read")) ?: false,
                markable = true,
            )
        }
        // occurredAt is compared as a string, newest first; with 85 merged events only the first
        // 80 after sorting are kept.
        return (runtimeEvents + notificationEvents)
            .sortedWith { a, b -> b.occurredAt.compareTo(a.occurredAt) }
            .take(80)
    }

    /** 从官方广告列表中提取计划，按 id 去重。 */
    internal fun extractOfficialPlans(result: JSONObject, fallbackScene: SceneType): List<OfficialPlanOption> {
        // The plan list may sit under data or at the top level; firstArray uses the first key that
        // holds an array.
        val data = result.optJSONObject("data") ?: result
        val raw = firstArray(data, listOf("ad_list", "list", "rows", "records", "items"))
        val dictionary = LinkedHashMap<String, OfficialPlanOption>()
        for (item in raw) {
            // A row's fields may be nested under ad_info or adInfo, or sit directly on the item.
            val row = item.optJSONObject("ad_info")
                ?: item.optJSONObject("adInfo")
                ?: item
            val id = firstString(row, listOf("ad_id", "adId", "id", "promotion_id", "promotionId"))
            // Rows without any id key are skipped.
            if (id.isEmpty()) continue
            val name = firstString(row, listOf("ad_name", "adName", "name", "promotion_name", "promotionName"))
            val status = firstString(row, listOf("status", "opt_status", "optStatus", "promotion_status", "ad_status"))
            val marketingGoal = firstString(row, listOf("marketing_goal", "marketingGoal"))
            // The marketing goal overrides the scene passed in; other goals keep fallbackScene.
            val scene = when (marketingGoal) {
                "LIVE_PROM_GOODS" -> SceneType.live
                "VIDEO_PROM_GOODS" -> SceneType.product
                else -> fallbackScene
            }
            // A later row with the same id replaces the earlier one but keeps the first one's
            // position, because LinkedHashMap preserves first insertion order.
            dictionary[id] = OfficialPlanOption(
                id = id,
                name = name.ifEmpty { id },
                scene = scene,
                status = status.ifEmpty { "状态未知" },
                dailyBudget = Jsons.dbl(row.opt("budget"))
                    ?: Jsons.dbl(row.opt("daily_budget"))
                    ?: Jsons.dbl(row.opt("dailyBudget"))
                    ?: 0.0,
                targetRoi = Jsons.dbl(row.opt("roi_goal"))
                    ?: Jsons.dbl(row.opt("roi2_goal"))
                    ?: Jsons.dbl(row.opt("targetRoi")),
            )
        }
        return dictionary.values.toList()
    }

    /** 在记录中按候选键查找第一个非空字符串。 */
    private fun firstString(record: JSONObject, keys: List<String>): String {
        for (key in keys) {
            val value = Jsons.str(record.opt(key))
            if (value.isNotEmpty()) return value
        }
        return ""
    }

    /** 按候选键查找第一个数组；找不到时递归进入 data 子对象。 */
    private fun firstArray(record: JSONObject, keys: List<String>): List<JSONObject> {
        for (key in keys) {
            record.optJSONArray(key)?.let { return jsonObjects(it) }
        }
        // The search descends through nested data objects until one of the keys holds an array or
        // no data object is left.
        record.optJSONObject("data")?.let { nested ->
            if (nested !== record) return firstArray(nested, keys)
        }
        return emptyList()
    }

    // ---------- 工具 ----------

    internal fun jsonObjects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * URLEncoder form-encodes a space as "+", which path segments would keep literally, so it is
     * replaced: "a b" becomes "a%20b"; a literal "+" was already encoded as "%2B" and is
     * unaffected.
     */
    internal fun escape(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Every public suspend method runs inside this because request blocks the thread.
     */
    private suspend fun <T> io(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }

    companion object {
        /**
         * Used when no base address has been stored yet.
         */
        const val DEFAULT_BASE = "https://cloud-api.example"

        /**
         * clearSession removes the token, user, phone, name, role and expiry keys; the base and
         * theme keys survive logout.
         */
        private const val KEY_BASE = "jalbedor.api.baseUrl"
        private const val KEY_TOKEN = "jalbedor.api.token"
        private const val KEY_USER = "jalbedor.api.userId"
        private const val KEY_PHONE = "jalbedor.api.phone"
        private const val KEY_NAME = "jalbedor.api.name"
        private const val KEY_ROLE = "jalbedor.api.role"
        private const val KEY_EXPIRES = "jalbedor.api.expiresAt"
        private const val KEY_SESSION = "jalbedor.session"
        private const val KEY_THEME = "jalbedor.theme"

        fun normalize(raw: String): String = raw.trim().trimEnd('/')
    }
}

/**
 * Any other value, including an empty string, is decided by scene: live gives liveStream, every
 * other scene gives productFeed.
 */
private fun mapBusinessMode(raw: String, scene: SceneType): BusinessMode =
    when (raw) {
        BusinessMode.liveStream.raw -> BusinessMode.liveStream
        BusinessMode.productFeed.raw -> BusinessMode.productFeed
        else -> if (scene == SceneType.live) BusinessMode.liveStream else BusinessMode.productFeed
    }

/**
 * Only paused depends on the loop stage; any unrecognized status, including an empty one, reads as
 * draft.
 */
private fun mapAgentStatus(status: String, loopStage: String): AgentStatus =
    when (status) {
        "draft" -> AgentStatus.draft
        "scheduled" -> AgentStatus.scheduled
        "running" -> AgentStatus.running
        "needs_approval" -> AgentStatus.needsApproval
        "observing" -> AgentStatus.observing
        "paused" -> if (loopStage == "PAUSED_ENVIRONMENT") {
            AgentStatus.pausedEnvironment
        } else {
            AgentStatus.pausedUser
        }
        "stopping" -> AgentStatus.stopping
        "stopped" -> AgentStatus.stopped
        "inspecting" -> AgentStatus.inspecting
        "completed" -> AgentStatus.completed
        "failed" -> AgentStatus.failed
        else -> AgentStatus.draft
    }

private fun mapLoopStage(raw: String, status: AgentStatus): LoopStage {
    // An exact match against a LoopStage raw value after lowercasing wins; otherwise the
    // upper-case table below applies, for example "ACT" gives execute, and anything unknown gives
    // observe for an operational status or sleep otherwise.
    val candidate = raw.lowercase()
    LoopStage.from(candidate).takeIf { LoopStage.entries.any { stage -> stage.raw == raw.lowercase() } }?.let {
        return it
    }
    // Upper-case stage names that are not LoopStage values map onto the nearest stage
    return when (raw.uppercase()) {
        "DECIDE" -> LoopStage.propose
        "EXECUTE" -> LoopStage.execute
        "OBSERVE" -> LoopStage.observe
        "ANALYZE" -> LoopStage.diagnose
        "GUARD" -> LoopStage.approve
        "ACT" -> LoopStage.execute
        "VERIFY_IMMEDIATE" -> LoopStage.verify
        "RETRY" -> LoopStage.verify
        "STANDBY_LIVE_OFF", "SCHEDULE" -> LoopStage.observe
        "PAUSED_USER", "EMERGENCY_INSURANCE", "PAUSED_ENVIRONMENT",
        "STOPPED", "SLEEP" -> LoopStage.sleep
        else -> if (status.isOperational) LoopStage.observe else LoopStage.sleep
    }
}
