/*
 * Exercises ApiClient against TestServer under Robolectric. Each test registers canned replies,
 * calls one client method inside runBlocking, and checks both the mapped result and the JSON or
 * headers the client sent. Failures on the client's side show up either as a result with ok false
 * and a message, or as an exception with a fixed message, and several tests also count the
 * recorded requests to prove that nothing was sent. The tests cover session handling, the snapshot
 * load and which of its requests may fail, agent payloads and actions, strategy saving, copying
 * and synthesis, official plan and material lookups, diagnosis with its fallback, notifications
 * and checkout.
 */
package com.jalbedor.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.jalbedor.app.TestServer
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.AgentDraft
import com.jalbedor.app.model.AgentStatus
import com.jalbedor.app.model.EventKind
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.model.UserRole
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: TestServer
    private lateinit var api: ApiClient

    /**
     * The server must start before ApiClient is built, because start is what writes the base URL
     * into the prefs the client reads.
     */
    @Before fun setUp() {
        server = TestServer().start(app)
        api = ApiClient(app)
    }

    @After fun tearDown() = server.stop()

    /**
     * Diagnosis uses this agent, so its targetId 9001 reappears as mainPlanId and in the adIds of
     * the analysis request.
     */
    private val agent = Agent(id = "a1", name = "直播主控", adAccountId = "acc1", targetId = "9001")

    /**
     * A reply with an empty token counts as an invalid login and leaves no session. A full reply
     * stores name, phone, id and role. A later 401 throws with a fixed message and wipes the
     * stored session.
     */
    @Test fun sessionIsKeptOnLoginAndClearedOn401() = runBlocking {
        server.on("POST", "/api/v2/auth/sms/verify", """{"token":"","user":{"id":"u1"}}""")
        assertEquals("登录响应无效", api.login("138", "000000").message)
        assertFalse(api.hasSession())

        server.on("POST", "/api/v2/auth/sms/verify", """{"token":"t1","user":{"id":"u1","phone":"138","name":"王店长","role":"operator"}}""")
        assertTrue(api.login("138", "123456").ok)
        assertEquals(listOf("王店长", "138", "u1"), listOf(api.sessionName(), api.sessionPhone(), api.sessionUserId()))
        assertEquals(UserRole.operator, api.sessionRole())
        // Compared as a whole string, so the key order of phone and then code is part of what is
        // checked.
        assertEquals("""{"phone":"138","code":"123456"}""", server.body("POST", "/api/v2/auth/sms/verify").toString())

        server.on("GET", "/api/v2/me", "{}", code = 401)
        try {
            api.fetchSnapshot()
            fail("a 401 aborts the snapshot")
        } catch (e: Exception) {
            assertEquals("登录已失效，请重新登录", e.message)
        }
        // Shows that the token from the successful login was sent as a Bearer header on the
        // request that got the 401.
        assertEquals("Bearer t1", server.calls("GET", "/api/v2/me").last().getHeader("Authorization"))
        assertFalse(api.hasSession())
        // After the 401, sessionName returns an empty string rather than the name from before.
        assertEquals("", api.sessionName())
    }

    /**
     * The server's storeId becomes shopId and runCount becomes cycleCount. strategyName is looked
     * up through strategyId s1. The strategy type hybrid maps to StrategyMode.humanAi.
     */
    @Test fun snapshotMapsServerFieldsOntoTheModel() = runBlocking {
        server.snapshot()
        val snapshot = api.fetchSnapshot()
        assertEquals(UserRole.operator, snapshot.role)
        assertEquals("王店长", snapshot.userName)
        assertEquals("13800000000", api.sessionPhone())

        // a3 is dropped because it is marked hidden.
        assertEquals(listOf("a1", "a2"), snapshot.agents.map { it.id })
        val live = snapshot.agents[0]
        assertEquals("shop-9", live.shopId)
        assertEquals(listOf(5000.0, 1200.0, 3600.0, 3.0), listOf(live.budgetLimit, live.budgetSpent, live.revenue, live.actualRoi))
        assertEquals("加预算", live.lastDecision)
        assertEquals("ROI 高于目标", live.lastDecisionReason)
        assertEquals(7, live.cycleCount)
        assertEquals("稳健放量", live.strategyName)
        assertEquals(StrategyMode.humanAi, live.strategyMode)
        assertEquals("STANDBY_LIVE_OFF", live.serverLoopStage)
        assertTrue(live.isLiveStandby())
        assertEquals("OFFLINE", live.controlState?.liveBroadcastState)
        // The record carries status "executed" even though the server JSON has no status field,
        // and its timestamp comes from recordedAt.
        val record = live.controlActionRecords!!.single()
        assertEquals(listOf("2025-01-02T01:00:00Z", "plan", "9001", "ROI 达标", "executed"),
            listOf(record.timestamp, record.targetType, record.targetId, record.reason, record.status))
        assertEquals("未开播待命", live.surface?.liveTitle)
        // a2 has status paused and loopStage PAUSED_ENVIRONMENT, and the two map to
        // AgentStatus.pausedEnvironment.
        assertEquals(AgentStatus.pausedEnvironment, snapshot.agents[1].status)
        assertEquals(3, snapshot.agents[1].cycleCount)

        // s2 is hidden, so single() passes. ownerId comes from the session user u1, not from the
        // strategy JSON.
        val strategy = snapshot.strategies.single()
        assertEquals(">=", strategy.strategyIR!!.rules.single().operator)
        // parameterJson holds the parameterValues object re-serialised as compact JSON.
        assertEquals("""{"roiTolerance":0.1}""", strategy.parameterJson)
        assertEquals("u1", strategy.ownerId)

        // Newest first; notifications can be marked on the server, runtime events cannot.
        assertEquals(listOf("n1", "e1", "n2"), snapshot.events.map { it.id })
        // n1 is newer than e1, which is newer than n2, and that gives this order. Only the two
        // notifications are markable.
        assertEquals(listOf(true, false, true), snapshot.events.map { it.markable })
        assertEquals(listOf(false, false, true), snapshot.events.map { it.isRead })
        assertEquals(EventKind.risk, snapshot.events[0].kind)
        assertEquals("预算调整待确认", snapshot.events[1].summary)
        // The count is 1 even though e1 is also unread, so the runtime event does not add to it.
        assertEquals(1, snapshot.unreadMessages)
        assertEquals("adv1", snapshot.officialApi!!.accounts.single().id)
        // The provider key becomes the id, and its defaultModel becomes the single entry of
        // modelList.
        assertEquals(listOf("deepseek-chat"), snapshot.modelProviders.single().modelList)
        assertEquals("deepseek", snapshot.modelProviders.single().id)
        // p2 is picked over the addon entry and the expired platform entry, and its start and end
        // strings pass through unchanged.
        assertEquals(listOf("p2", "2025-01-01", "2025-04-01"), snapshot.userSubscription!!.let { listOf(it.id, it.startsAt, it.endsAt) })
    }

    /**
     * A 500 from notifications, runtime, official-api or subscriptions only empties or nulls that
     * part of the snapshot. A failure from strategies or from me aborts the whole load.
     */
    @Test fun snapshotSurvivesOptionalFailuresButNotRequiredOnes() = runBlocking {
        server.snapshot()
        server.on("GET", "/api/v2/notifications", "{}", code = 500)
        server.on("GET", "/api/v2/cloud-agent/runtime", "{}", code = 500)
        server.on("GET", "/api/v2/qianchuan/official-api", "{}", code = 500)
        server.on("GET", "/api/v2/subscriptions", "{}", code = 500)
        val snapshot = api.fetchSnapshot()
        assertTrue(snapshot.events.isEmpty())
        assertNull(snapshot.officialApi)
        assertNull(snapshot.userSubscription)
        assertEquals(2, snapshot.agents.size)

        for ((path, body, message) in listOf(
            Triple("/api/v2/strategies", """{"error":"策略服务异常"}""", "策略服务异常"),
            Triple("/api/v2/me", """{"account":{}}""", "账号信息无效"),
        )) {
            // Re-registering the full snapshot undoes the previous round's override, so each round
            // breaks exactly one route.
            server.snapshot()
            // Strategies fails with a 500 whose error text becomes the exception message. Me
            // answers 200 but has no user object, which also throws.
            server.on("GET", path, body, code = if (path.endsWith("me")) 200 else 500)
            try {
                api.fetchSnapshot()
                fail("$path aborts the snapshot")
            } catch (e: Exception) {
                assertEquals(message, e.message)
            }
        }
    }

    /**
     * Chase material ids are trimmed and joined in order, so " 1000003 " is sent as 1000003. Both
     * selection values count toward the three materials required. existingStrategyParameters is
     * merged underneath, which keeps keep and chase.old.
     */
    @Test fun createAndUpdateSendTheChaseMaterialsAndTimePlan() = runBlocking {
        val draft = AgentDraft(
            name = "新 Agent", executionMode = ExecutionMode.chromeExtension, browserInstanceId = "b1",
            adAccountId = "acc1", targetId = "9001", strategyId = "s1", strategyVersion = "2", shopId = "shop-9",
            chaseMaterials = mapOf("1000001" to "viral_scale", "1000002" to "放量", " 1000003 " to "viral_scale"),
            includeTimePlan = true, timePlanSlotsJson = """[{"id":"8-12","startHour":8,"endHour":12,"peak":true}]""",
            existingStrategyParameters = """{"keep":1,"chase":{"old":true}}""",
        )
        server.on("POST", "/api/v2/agents", """{"id":"a9","name":"新 Agent","status":"draft","strategyParameters":{"chase":{}}}""")
        val created = api.createAgent(draft)
        assertTrue(created.message, created.ok)
        assertEquals("a9", created.agent!!.id)
        val body = server.body("POST", "/api/v2/agents")
        // Both mode fields are fixed values. storeId mirrors adAccountId and tiktokAccountId
        // mirrors targetId, while shopId and browserInstanceId come from the draft.
        assertEquals(listOf("multi_product_multi_link", "multi_product_multi_link", "2", "shop-9", "b1", "acc1", "9001", "acc1", "9001"),
            listOf("operationMode", "businessMode", "strategyVersion", "shopId", "browserInstanceId", "storeId", "tiktokAccountId",
                "adAccountId", "targetId").map { body.getString(it) })
        val parameters = body.getJSONObject("strategyParameters")
        assertEquals(1, parameters.getInt("keep"))
        val chase = parameters.getJSONObject("chase")
        assertTrue(chase.getBoolean("old"))
        assertEquals("1000001,1000002,1000003", chase.getString("manualViralMaterialIds"))
        // All three ids also appear under chaseCombinations.manual_viral_scale.manualMaterialIds.
        assertEquals(3, chase.getJSONObject("chaseCombinations").getJSONObject("manual_viral_scale").getJSONArray("manualMaterialIds").length())
        assertEquals("8-12", parameters.getJSONObject("timePlan").getJSONArray("slots").getJSONObject(0).getString("id"))

        // The id "a 9" is percent-encoded into the path, so the route is registered in that
        // encoded form.
        server.on("PUT", "/api/v2/agents/a%209", "{}")
        val updated = api.updateAgent("a 9", draft.copy(scene = SceneType.live, executionMode = ExecutionMode.officialApi))
        assertTrue(updated.ok)
        val put = server.body("PUT", "/api/v2/agents/a%209")
        // In official API mode, browserInstanceId is sent as the mode's own value, and the draft's
        // b1 is ignored.
        assertEquals(listOf("live", "official_api", "official_api"), listOf(put["scene"], put["executionMode"], put["browserInstanceId"]))
        assertTrue(put.getJSONObject("strategyParameters").getJSONObject("chase").has("chaseCombinations"))

        // An invalid selection is refused before any request.
        val bad = draft.copy(chaseMaterials = mapOf("1000001" to "viral_scale", "1000002" to "viral_scale"))
        // Two selected materials are refused with a message naming the required 3 and the current
        // 2. The same check runs on both create and update.
        assertEquals("素材放量需选择 3 个高潜素材，当前已选 2 个", api.createAgent(bad).message)
        assertEquals("素材放量需选择 3 个高潜素材，当前已选 2 个", api.updateAgent("a9", bad).message)
        // The counts are unchanged from before, which proves that neither refused call reached the
        // server.
        assertEquals(1, server.calls("POST", "/api/v2/agents").size)
        assertEquals(1, server.calls("PUT", "/api/v2/agents/a%209").size)
    }

    /**
     * start and resume both post to lease. reset_quota posts to chase-quota/reset with a
     * combinationKey. activate takes its message from the reply, while the others use fixed
     * messages. A reply whose status is locked_by_browser is a failure even with a 200.
     */
    @Test fun actionsReachTheirEndpointsAndALockedReplyFails() = runBlocking {
        val base = "/api/v2/agents/a1"
        listOf("lease", "observe", "inspect", "stop", "chase-quota/reset").forEach { server.on("POST", "$base/$it", "{}") }
        server.on("POST", "$base/pause", """{"status":"locked_by_browser"}""")
        server.on("POST", "$base/activate", """{"message":"已激活"}""")
        val expected = listOf(
            Triple("start", "lease", "Agent 已交由云端 API Runtime 运行"), Triple("resume", "lease", "Agent 已交由云端 API Runtime 运行"),
            Triple("observe", "observe", "Agent 已进入观察状态"), Triple("inspect", "inspect", "Agent 已进入监察状态"),
            Triple("stop", "stop", "Agent 已停止"), Triple("reset_quota", "chase-quota/reset", "策略追投配额与熔断状态已重置"),
            Triple("activate", "activate", "已激活"),
        )
        for ((action, path, message) in expected) {
            val result = api.executeAgentAction("a1", action, "manual_viral_scale")
            // The action name is the assertion message, so a failure shows which action broke.
            assertEquals(action, true to message, result.ok to result.message)
            assertEquals(action, "$base/$path", server.requests.last().path)
        }
        assertEquals("manual_viral_scale", server.body("POST", "$base/chase-quota/reset").getString("combinationKey"))
        for (action in listOf("pause", "takeover")) {
            val locked = api.executeAgentAction("a1", action)
            assertEquals(false to "浏览器资源已被占用，请重试其他浏览器资源", locked.ok to locked.message)
        }
        // pause and takeover both post to the pause endpoint, which gives two calls.
        assertEquals(2, server.calls("POST", "$base/pause").size)
        // A 409 turns the reply's error field into the failure message.
        server.on("POST", "$base/stop", """{"error":"Agent 不在运行"}""", code = 409)
        assertEquals(false to "Agent 不在运行", api.executeAgentAction("a1", "stop").let { it.ok to it.message })
    }

    /**
     * Creating with an empty operationMode takes the value from the server reply. The request gets
     * a fixed businessMode, a confirmed aiParameterDraft and default parameterValues, such as a
     * budgetIncrementRatio of 0.2, but no checkIntervalMinutes and no strategyIR.
     */
    @Test fun strategiesAreSavedAndCopied() = runBlocking {
        val strategy = """{"id":"s1","name":"稳健","mode":"human_ai","operationMode":"single_product_multi_link"}"""
        server.on("POST", "/api/v2/strategies", strategy)
        server.on("PUT", "/api/v2/strategies/s1", strategy)
        val draft = StrategyDraft(name = "稳健", humanIdea = "先控成本", operationMode = "")
        val created = api.createStrategy(draft)
        assertEquals(true to "策略已保存", created.ok to created.message)
        assertEquals("single_product_multi_link", created.strategy!!.operationMode)
        val body = server.body("POST", "/api/v2/strategies")
        assertEquals("multi_product_multi_link", body.getString("businessMode"))
        assertEquals("confirmed_on_device", body.getJSONObject("aiParameterDraft").getString("status"))
        assertEquals(0.2, body.getJSONObject("parameterValues").getDouble("budgetIncrementRatio"), 0.0)
        assertFalse(body.has("checkIntervalMinutes") || body.has("strategyIR"))

        // In manual mode, kept passes through, but the roiTolerance of 9 is sent as 0.1.
        // checkIntervalMinutes is sent as 15 and strategyIR is included without an
        // aiParameterDraft.
        val edit = draft.copy(mode = StrategyMode.manual, parameterJson = """{"kept":1,"roiTolerance":9}""",
            strategyIrJson = """{"meta":{},"rules":[]}""")
        assertTrue(api.updateStrategy("s1", edit).ok)
        val put = server.body("PUT", "/api/v2/strategies/s1")
        assertEquals(listOf(1.0, 0.1), listOf("kept", "roiTolerance").map { put.getJSONObject("parameterValues").getDouble(it) })
        assertEquals(15, put.getInt("checkIntervalMinutes"))
        assertTrue(put.has("strategyIR") && !put.has("aiParameterDraft"))

        server.on("POST", "/api/v2/strategies/s1/copy", """{"id":"s2","name":"稳健 副本"}""")
        val copy = api.copyStrategy("s1", "稳健 副本")
        assertEquals("s2", copy.strategy!!.id)
        assertEquals("稳健 副本", server.body("POST", "/api/v2/strategies/s1/copy").getString("name"))
        // A JSON array instead of an object makes copy and update fail, each with its own message.
        server.on("POST", "/api/v2/strategies/s1/copy", "[]")
        assertEquals(false to "策略复制响应无效", api.copyStrategy("s1", "x").let { it.ok to it.message })
        server.on("PUT", "/api/v2/strategies/s1", "[]")
        assertEquals("策略响应无效", api.updateStrategy("s1", edit).message)
    }

    /**
     * The rationale is the summary followed by parseError in full-width brackets. The non-numeric
     * note is dropped from parameters. The blank provider is left out of the body, and the model
     * is trimmed.
     */
    @Test fun synthesisSendsTheIdeaAndReadsParameters() = runBlocking {
        val path = "/api/v2/strategies/synthesize-parameters"
        server.on("POST", path, """{"rationale":{"summary":"先控成本"},"parseError":"部分字段缺失",
            "parameterValues":{"roiTolerance":0.2,"note":"x"},
            "strategyIR":{"name":"ir","rules":[{"metric":"roi","operator":"<","threshold":2,"action":"pause"}]}}""")
        val result = api.synthesizeStrategyParameters("保 ROI", "低于 2 就停", " ", " deepseek-chat ",
            StrategyMode.aiAutonomous, SceneType.live, listOf("qianchuan.plan.status.pause"))
        assertEquals("先控成本（部分字段缺失）", result.rationale)
        assertEquals(mapOf("roiTolerance" to 0.2), result.parameters)
        assertEquals("pause", result.ir!!.rules.single().action)
        val body = server.body("POST", path)
        assertEquals(listOf("ai_autonomous", "live", "保 ROI", "低于 2 就停", "deepseek-chat"),
            listOf("mode", "scene", "goal", "humanIdea", "model").map { body.getString(it) })
        assertFalse(body.has("provider"))

        // On a 503, the error text becomes the rationale, parameters stay empty and ir is null.
        server.on("POST", path, """{"error":"模型不可用"}""", code = 503)
        val failed = api.synthesizeStrategyParameters("g", "i", "p", "m", StrategyMode.humanAi, SceneType.product, emptyList())
        assertEquals("模型不可用", failed.rationale)
        assertTrue(failed.parameters.isEmpty() && failed.ir == null)
    }

    @Test fun plansAndMaterialsComeFromTheOfficialApi() = runBlocking {
        // A blank account id returns empty lists without sending any request.
        assertTrue(api.fetchOfficialPlans(" ", SceneType.live).isEmpty())
        assertTrue(api.fetchOfficialMaterials("", SceneType.live).isEmpty())
        assertTrue(server.requests.isEmpty())

        // Plans may be nested in ad_info or flat, and ids may be numbers or strings. The entry
        // without an id is dropped.
        server.on("POST", "/api/v2/qianchuan/official-api/tools/execute", """{"result":{"data":{"list":[
            {"ad_info":{"ad_id":1001,"ad_name":"直播计划","marketing_goal":"LIVE_PROM_GOODS","budget":300,"roi_goal":2.5}},
            {"ad_id":"1002","daily_budget":"80","status":"ENABLE"},{"ad_name":"无 id"}]}}}""")
        val plans = api.fetchOfficialPlans(" acc1 ", SceneType.product)
        assertEquals(listOf("1001", "1002"), plans.map { it.id })
        // LIVE_PROM_GOODS maps plan 1001 to live, while 1002 keeps the requested product scene.
        // The string daily_budget "80" parses to 80.0, and a plan without a name falls back to its
        // id.
        assertEquals(listOf(SceneType.live, SceneType.product), plans.map { it.scene })
        assertEquals(listOf(300.0, 80.0), plans.map { it.dailyBudget })
        assertEquals(2.5, plans[0].targetRoi!!, 0.0)
        assertEquals("1002", plans[1].name)
        val tool = server.body("POST", "/api/v2/qianchuan/official-api/tools/execute")
        // The account id is trimmed, and the product scene is sent as the VIDEO_PROM_GOODS
        // marketing goal.
        assertEquals("acc1" to "VIDEO_PROM_GOODS", tool.getString("adAccountId") to tool.getJSONObject("input").getString("marketing_goal"))

        // Records sharing a materialId are summed, so 111111 gets spend 10+5=15, revenue 30,
        // clicks 3 and payRoi 30/15=2. The -1 record is dropped. 222222, with spend 50, comes
        // first.
        server.on("POST", "/api/v2/qianchuan/official-api/analysis/data", """{"records":[
            {"materialId":"111111","spend":10,"revenue":30,"clicks":2},{"materialId":"222222","spend":50,"revenue":50},
            {"materialId":"111111","spend":5,"revenue":0,"clicks":1},{"materialId":"-1","spend":99}]}""")
        val materials = api.fetchOfficialMaterials("acc1", SceneType.live)
        assertEquals(listOf("222222", "111111"), materials.map { it.id })
        assertEquals(listOf(15.0, 30.0, 2.0, 3.0), materials[1].let { listOf(it.spend, it.revenue, it.payRoi, it.clicks.toDouble()) })
        assertEquals("素材 111111", materials[1].title)
        val analysis = server.body("POST", "/api/v2/qianchuan/official-api/analysis/data")
        // The grain is sent as an empty string, and startDate is HgShanghai.daysAgo(6).
        assertEquals(listOf("creative", "", HgShanghai.daysAgo(6)), listOf("dimension", "grain", "startDate").map { analysis.getString(it) })
    }

    /**
     * rootCauses joins risks, evidence and missingData, with missingData prefixed. mainPlanId
     * comes from the agent's targetId, and the request asks for deep diagnosis.
     */
    @Test fun diagnosisAsksTheServerAndFallsBackToTheAnalysis() = runBlocking {
        server.on("POST", "/api/v2/agents/a1/diagnose", """{"conclusion":"ROI 下滑","reason":"素材疲劳","confidence":0.8,
            "risks":["点击率下降"],"evidence":["CTR 1.2%"],"missingData":["小时消耗"],"decision":"换素材","recommendedPrompt":""}""")
        val report = api.diagnose(agent)
        assertEquals(listOf("ROI 下滑", "素材疲劳", "9001"), listOf(report.problemHeadline, report.summary, report.mainPlanId))
        assertEquals(0.8, report.confidenceScore, 0.0)
        assertEquals(listOf("点击率下降", "CTR 1.2%", "缺少数据：小时消耗"), report.rootCauses)
        assertEquals(listOf("换素材"), report.recommendedActions)
        assertEquals(true, server.body("POST", "/api/v2/agents/a1/diagnose").getBoolean("deep"))

        // With the diagnose endpoint failing, the client fetches hourly analysis for plan 9001 and
        // works out a result itself. Spend 60+40=100 and revenue 90+60=150 give ROI 1.50 across 2
        // records, with confidence 1.0.
        server.on("POST", "/api/v2/agents/a1/diagnose", "{}", code = 502)
        server.on("POST", "/api/v2/qianchuan/official-api/analysis/data", """{"records":[{"spend":60,"revenue":90},{"spend":40,"revenue":60}]}""")
        val fallback = api.diagnose(agent)
        assertEquals("近 3 日消耗 ¥100，支付 ROI 1.50", fallback.problemHeadline)
        assertTrue(fallback.summary, fallback.summary.startsWith("服务器诊断不可用，已回退确定性规则：共 2 条"))
        assertEquals(1.0, fallback.confidenceScore, 0.0)
        val analysis = server.body("POST", "/api/v2/qianchuan/official-api/analysis/data")
        assertEquals(listOf("hour", "9001"), listOf(analysis.getString("grain"), analysis.getJSONArray("adIds").getString(0)))

        // An analysis reply with a message but no records yields confidence 0, and the message
        // becomes the headline.
        server.on("POST", "/api/v2/qianchuan/official-api/analysis/data", """{"message":"未授权"}""")
        assertEquals(0.0 to "未授权", api.diagnose(agent).let { it.confidenceScore to it.problemHeadline })
    }

    @Test fun notificationsAreMarkedReadAndAnUnpaidCheckoutIsRefused() = runBlocking {
        // An empty id list sends nothing.
        api.markNotificationsRead(emptyList())
        assertTrue(server.requests.isEmpty())
        server.on("POST", "/api/v2/notifications/read", "{}")
        api.markNotificationsRead(listOf("n1", "n2"))
        assertEquals("""{"ids":["n1","n2"]}""", server.body("POST", "/api/v2/notifications/read").toString())

        // A 402 with an error body fails the checkout with that text. The body carries a fixed
        // platform value alongside the chosen plan and payment method.
        server.on("POST", "/api/v2/subscriptions/checkout", """{"error":"订单未支付"}""", code = 402)
        val checkout = api.checkoutSubscription("quarterly", "alipay")
        assertEquals(false to "订单未支付", checkout.ok to checkout.message)
        val body = server.body("POST", "/api/v2/subscriptions/checkout")
        assertEquals(listOf("quarterly", "douyin", "alipay"), listOf("plan", "platform", "paymentMethod").map { body.getString(it) })
    }
}
