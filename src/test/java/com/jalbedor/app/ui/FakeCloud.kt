/*
 * Serves the cloud API from a MockWebServer on loopback as a JUnit rule. before() starts the
 * server and writes its URL, plus a stored session when signedIn is true, into the app's shared
 * preferences; after() shuts the server down. Every request passes through one dispatcher, which
 * logs it into calls and then has answer() reply from the in-memory user, agents, strategies,
 * notes and accounts. Write routes change those objects in place, so a later GET returns what an
 * earlier request created or edited. Tests read the log through of().
 */
package com.jalbedor.app.ui

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * The cloud API on 127.0.0.1, answering from the state it holds; it records every request as
 * "METHOD /path" with its body. [signedIn] seeds a stored session before the activity starts.
 */
class FakeCloud(private val signedIn: Boolean = true) : ExternalResource() {
    private val server = MockWebServer()
    /**
     * Written on the server's dispatch thread and read from the test thread, so it is a
     * copy-on-write list; each entry is the route key and the raw body.
     */
    val calls = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * The sms verify route overwrites "phone" here, so later GET /me responses carry the phone
     * used to sign in.
     */
    val user = JSONObject("""{"id":"u1","phone":"13800000000","name":"王店长","role":"merchant"}""")
    /**
     * Both agents point at strategy s1. Only a1 carries nested strategyParameters.
     */
    val agents = mutableListOf(
        agent("a1", "直播主控", "running", "live", "s1", 5000, 1200, 3600)
            .put("strategyParameters", JSONObject("""{"chase":{"chaseCombinations":{"c1":{"strategy":"viral_scale"}}}}""")),
        agent("a2", "商品副控", "paused", "product", "s1", 2000, 400, 800),
    )
    val strategies = mutableListOf(
        JSONObject("""{"id":"s1","name":"稳健放量","ownerId":"ops","status":"published","source":"platform","mode":"manual",
          "scene":"live","goal":"ROI 稳定在 3 以上","version":2,"parameterValues":{"roiTolerance":0.1}}"""),
        JSONObject("""{"id":"s2","name":"我的夜间策略","ownerId":"u1","source":"merchant","scene":"product","status":"draft"}"""),
    )
    val notes = mutableListOf(JSONObject("""{"id":"n1","type":"risk","title":"ROI 预警","message":"直播主控低于保本",
        "createdAt":"2025-01-02T03:00:00Z","read":false}"""))
    /**
     * A JSONArray that the OAuth callback route appends to; the official-api status route derives
     * its count and status from its length.
     */
    val accounts = JSONArray().put(JSONObject("""{"id":"1700000000000001","advertiserId":"1700000000000001","name":"主账户"}"""))
    /**
     * Shared counter for new agent and strategy ids. The first create of either kind gets suffix
     * 11, the next one 12, whichever list it lands in.
     */
    private var seq = 0

    /**
     * lastObservedAt is taken at construction time. updatedAt takes its final digit from the id's
     * last character, so "a2" ends in 2.
     */
    fun agent(id: String, name: String, status: String, scene: String, strategyId: String, budget: Int, spent: Int, gmv: Int) =
        JSONObject().put("id", id).put("name", name).put("status", status).put("scene", scene).put("strategyId", strategyId)
            .put("executionMode", "official_api").put("adAccountId", "1700000000000001").put("targetId", "9001$id")
            .put("budgetLimit", budget).put("budgetSpent", spent).put("revenue", gmv).put("targetRoi", 2.5)
            .put("breakEvenRoi", 1.8).put("lastObservedAt", Instant.now().toString()).put("updatedAt", "2025-01-0${id.last()}")

    /** The requests sent as [key], "METHOD /path", with their bodies. */
    fun of(key: String) = calls.filter { it.first == key }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = "${request.method} ${request.path}"
                // readUtf8 drains the recorded body, so it is read once and reused for both the
                // log and the parsed JSON.
                val body = request.body.readUtf8()
                // Logged before answering, so requests that get a 404 or 400 still appear in
                // calls.
                calls += key to body
                // answer runs under the FakeCloud monitor, so concurrent requests change the lists
                // and seq one at a time. A blank body becomes an empty object; any other body must
                // parse as a JSON object.
                val (code, out) = synchronized(this@FakeCloud) { answer(key, if (body.isBlank()) JSONObject() else JSONObject(body)) }
                // out is either a JSONObject or a JSONArray, and toString gives its JSON text.
                return MockResponse().setResponseCode(code).setBody(out.toString())
            }
        }
        // Port 0 lets the OS pick a free port. The preferences are written after this, so the
        // stored base URL carries the real port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // lifecycle keeps its first AndroidViewModelFactory, and that factory's Application, for the
        // JVM; each Robolectric test has a new Application, so AppStore must be built from this one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val editor = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("jalbedor", Context.MODE_PRIVATE)
            .edit().putString("jalbedor.api.baseUrl", server.url("/").toString())
        // Without signedIn only the base URL is stored, so the app starts signed out.
        if (signedIn) editor.putString("jalbedor.session", "1").putString("jalbedor.api.token", "tk")
            .putString("jalbedor.api.userId", "u1").putString("jalbedor.api.name", "王店长")
        // commit writes synchronously, so the values are in place before the activity reads them.
        editor.commit()
    }

    override fun after() = server.shutdown()

    /**
     * first throws NoSuchElementException when no element has that id.
     */
    private fun find(list: List<JSONObject>, id: String) = list.first { it.getString("id") == id }

    private fun answer(key: String, body: JSONObject): Pair<Int, Any> {
        // For example, "POST /api/v2/agents/a1/pause" gives ["agents", "a1", "pause"].
        // request.path keeps any query string, so the exact-match routes below only match bare
        // paths.
        val segments = key.substringAfter(' ').split('/').drop(3) // after /api/v2
        return when {
            key == "POST /api/v2/auth/sms/request" -> 200 to JSONObject().put("message", "验证码已发送").put("developmentCode", "246810")
            key == "POST /api/v2/auth/sms/verify" -> if (body.optString("code") == "246810")
                // Sign-in succeeds only with the same code the request route hands out. Any other
                // code gets a 400.
                200 to JSONObject().put("token", "tk").put("user", user.put("phone", body.getString("phone")))
            else 400 to JSONObject().put("error", "验证码错误")
            key == "GET /api/v2/me" -> 200 to JSONObject().put("user", user)
            key == "GET /api/v2/agents" -> 200 to JSONArray(agents)
            key == "GET /api/v2/strategies" -> 200 to JSONArray(strategies)
            key == "GET /api/v2/notifications" -> 200 to JSONArray(notes)
            key == "GET /api/v2/cloud-agent/runtime" -> 200 to JSONObject().put("recentEvents", JSONArray())
            key == "GET /api/v2/qianchuan/official-api" -> 200 to JSONObject().put("accounts", accounts)
                .put("authorizedAccounts", accounts.length()).put("status", if (accounts.length() > 0) "authorized" else "not_authorized")
            key == "GET /api/v2/qianchuan/official-api/authorize-url" ->
                200 to JSONObject().put("authorizationUrl", server.url("/oauth/qianchuan/authorize").toString())
            key == "POST /api/v2/qianchuan/official-api/callback" -> {
                // For a raw value containing "auth_code=abc123&state=x", code is "abc123" and the
                // new account is named with that suffix. If no auth_code is present, the route
                // returns 400 and adds nothing.
                val code = Regex("auth_code=(\\w+)").find(body.optString("raw"))?.groupValues?.get(1)
                    ?: return 400 to JSONObject().put("error", "未找到授权码 auth_code")
                accounts.put(JSONObject().put("id", "1700000000000002").put("advertiserId", "1700000000000002").put("name", "千川账户-$code"))
                200 to JSONObject().put("message", "千川授权成功，新增 1 个账户")
            }
            // Echoes input.marketing_goal back in one fixed plan; a body without
            // input.marketing_goal throws a JSONException.
            key == "POST /api/v2/qianchuan/official-api/tools/execute" -> 200 to JSONObject().put("result", JSONObject().put("list",
                JSONArray().put(JSONObject().put("ad_id", "7001").put("ad_name", "商品主计划").put("budget", 3000).put("roi_goal", 3)
                    .put("marketing_goal", body.getJSONObject("input").getString("marketing_goal")))))
            key == "POST /api/v2/qianchuan/official-api/analysis/data" -> 200 to JSONObject().put("records", JSONArray())
            key == "GET /api/v2/ai/providers" -> 200 to JSONObject("""{"providers":[{"id":"deepseek","name":"DeepSeek","enabled":true,"defaultModel":"deepseek-chat"}]}""")
            key == "GET /api/v2/subscriptions" -> 200 to JSONArray()
            // Checkout always fails with 402 and echoes the requested plan.
            key == "POST /api/v2/subscriptions/checkout" ->
                402 to JSONObject().put("error", "支付未完成：会员未开通").put("status", "unpaid").put("plan", body.optString("plan"))
            key == "POST /api/v2/notifications/read" -> {
                // Ids that match no notification are ignored; a body without "ids" throws.
                val ids = body.getJSONArray("ids").let { a -> List(a.length()) { a.getString(it) } }
                notes.filter { it.getString("id") in ids }.forEach { it.put("read", true) }
                200 to JSONObject().put("ok", true)
            }
            key == "POST /api/v2/agents" -> {
                // The request body is copied, and then id, status and updatedAt are forced. The
                // first created agent becomes "a11" with status "draft".
                val a = JSONObject(body.toString()).put("id", "a${++seq + 10}").put("status", "draft").put("updatedAt", Instant.now().toString())
                agents += a
                200 to a
            }
            // This must come after the exact POST /agents check, and the two POST branches below
            // must too. For the bare path, segments has one element, so segments[2] would throw.
            key.startsWith("PUT /api/v2/agents/") -> {
                val a = find(agents, segments[1])
                // Top-level keys replace the stored values in place. A nested object in the body
                // replaces the old one whole rather than merging.
                body.keys().forEach { a.put(it, body.get(it)) }
                200 to a
            }
            key.startsWith("POST /api/v2/agents/") && segments[2] == "diagnose" -> 200 to JSONObject()
                .put("conclusion", "ROI 低于目标").put("reason", "近三天消耗偏高").put("confidence", 0.8)
                .put("risks", JSONArray().put("素材衰退")).put("decision", "降低预算 10%")
            // Any action not in the map returns 404 before the agent is looked up. For example,
            // "lease" sets the agent to "running".
            key.startsWith("POST /api/v2/agents/") -> {
                val status = mapOf("pause" to "paused", "lease" to "running", "stop" to "stopped",
                    "observe" to "observing", "inspect" to "inspecting")[segments[2]] ?: return 404 to JSONObject().put("error", "未知动作")
                find(agents, segments[1]).put("status", status)
                200 to JSONObject().put("status", status).put("message", "已下发 ${segments[2]}")
            }
            key == "POST /api/v2/strategies/synthesize-parameters" -> 200 to JSONObject()
                .put("rationale", JSONObject().put("summary", "按 ROI 分段调节预算"))
                .put("parameterValues", JSONObject().put("budgetIncrementRatio", 0.15).put("roiTolerance", 0.2))
                .put("strategyIR", JSONObject("""{"name":"AI 草案","rules":[{"id":"r1","metric":"roi","operator":">=","threshold":3,"action":"raise_budget"}]}"""))
            // && binds tighter than ||, so this matches the bare create route or a ".../{id}/copy"
            // route.
            key == "POST /api/v2/strategies" || key.startsWith("POST /api/v2/strategies/") && segments.getOrNull(2) == "copy" -> {
                // For a copy, the source is re-parsed from its text, so changes below never reach
                // the stored original.
                val src = if (segments.size > 2) JSONObject(find(strategies, segments[1]).toString()) else JSONObject()
                body.keys().forEach { src.put(it, body.get(it)) }
                // Whatever the body sent, these four fields are forced. A copy of s1 made first
                // becomes "s11", owned by u1 as a merchant draft.
                val s = src.put("id", "s${++seq + 10}").put("ownerId", "u1").put("source", "merchant").put("status", "draft")
                // Inserted at index 0, so GET /strategies lists the newest strategy first.
                strategies.add(0, s)
                200 to s
            }
            else -> 404 to JSONObject().put("error", "未找到接口 $key")
        }
    }
}
