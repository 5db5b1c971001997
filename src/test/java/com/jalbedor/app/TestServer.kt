/*
 * Serves canned HTTP replies to the app under test and records every request it receives. Tests
 * register replies with on, keyed by method plus the raw request path, then call start, which
 * installs a dispatcher that logs each request and looks up its reply, and stores the server's
 * base URL in the app's prefs. snapshot preloads the routes a full data load reads. calls and body
 * read the recorded requests back afterwards, and idleUntil pumps the main looper so that results
 * posted there get delivered.
 */
package com.jalbedor.app

import android.content.Context
import android.os.Looper
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * MockWebServer on 127.0.0.1 answering "METHOD /path" from [routes] (404 otherwise), recording
 * every request. [start] points the app at it through the "jalbedor" prefs, so it must run before
 * an ApiClient or AppStore is built.
 */
class TestServer {
    private val server = MockWebServer()
    /**
     * Keyed by "METHOD path", with any query string and percent-encoding left in place. A later on
     * for the same key replaces the earlier reply, which is how tests change an endpoint's answer
     * partway through. The map is concurrent because the dispatcher reads it on the server's
     * threads while the test thread writes it.
     */
    private val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Holds requests in arrival order, including those that got a 404. It is appended to from
     * server threads and read from the test thread.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun on(method: String, path: String, body: String, code: Int = 200) {
        routes["$method $path"] = code to body
    }

    fun start(context: Context): TestServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // When no route matches, the reply is a 404 with a JSON error body, so the client
                // still gets a body it can parse.
                val (code, body) = routes["${request.method} ${request.path}"] ?: (404 to """{"error":"no route"}""")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        // Port 0 lets the OS pick a free port, and server.url then reports the port it chose.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // server.url("/") ends in a slash, which trimEnd strips from the stored base URL. commit()
        // writes synchronously, so the value is already in place when the test builds its client
        // on the next line.
        context.getSharedPreferences("jalbedor", Context.MODE_PRIVATE).edit()
            .putString("jalbedor.api.baseUrl", server.url("/").toString().trimEnd('/')).commit()
        return this
    }

    fun stop() = server.shutdown()

    /**
     * Matches the path exactly, so an encoded path such as a%209 must be queried in that same
     * encoded form.
     */
    fun calls(method: String, path: String) = requests.filter { it.method == method && it.path == path }

    /** The JSON body of the last request to this route. */
    fun body(method: String, path: String): JSONObject =
        JSONObject(calls(method, path).lastOrNull()?.body?.clone()?.readUtf8() ?: error("no $method $path"))

    /** A full snapshot: two visible agents, strategies, a notification pair, a runtime event and the rest. */
    fun snapshot() {
        on("GET", "/api/v2/me", """{"user":{"id":"u1","phone":"13800000000","name":"王店长","role":"operator"}}""")
        // The third agent has hidden set to true, and ApiClientTest expects only a1 and a2 back.
        on("GET", "/api/v2/agents", """[
          {"id":"a1","name":"直播主控","scene":"live","status":"running","executionMode":"official_api",
           "strategyId":"s1","storeId":"shop-9","adAccountId":"acc1","targetId":"9001","budgetLimit":5000,
           "budgetSpent":1200,"revenue":3600,"actualRoi":3,"lastDecision":"加预算","lastDecisionReason":"ROI 高于目标",
           "runCount":7,"loopStage":"STANDBY_LIVE_OFF","updatedAt":"2025-01-02T00:00:00Z",
           "controlState":{"liveBroadcastState":"OFFLINE"},
           "controlActionRecords":[{"id":"r1","recordedAt":"2025-01-02T01:00:00Z","toolName":"qianchuan.plan.budget.update",
             "kind":"plan","planId":"9001","reason":"ROI 达标"}]},
          {"id":"a2","name":"商品副控","scene":"product","status":"paused","loopStage":"PAUSED_ENVIRONMENT",
           "executionMode":"chrome_extension","cycleCount":3,"updatedAt":"2025-01-03T00:00:00Z"},
          {"id":"a3","name":"隐藏","hidden":true}]""")
        // s2 is hidden, so only s1 should survive mapping.
        on("GET", "/api/v2/strategies", """[
          {"id":"s1","name":"稳健放量","type":"hybrid","parameterValues":{"roiTolerance":0.1},
           "strategyIR":{"name":"ir","rules":[{"id":"r","metric":"roi","operator":">=","threshold":3,"action":"raise"}]}},
          {"id":"s2","name":"隐藏策略","hidden":true}]""")
        // One notification is unread and one is read, which yields an unread count of 1 in the
        // mapped snapshot.
        on("GET", "/api/v2/notifications", """[
          {"id":"n1","type":"risk","title":"ROI 预警","message":"低于保本","createdAt":"2025-01-02T03:00:00Z","read":false},
          {"id":"n2","type":"other","title":"系统","message":"已同步","createdAt":"2025-01-01T00:00:00Z","read":true}]""")
        on("GET", "/api/v2/cloud-agent/runtime", """{"recentEvents":[{"id":"e1","agentId":"a1","kind":"approval",
          "severity":"warning","title":"待审批","summary":"预算调整待确认","occurredAt":"2025-01-02T02:00:00Z"}]}""")
        on("GET", "/api/v2/qianchuan/official-api", """{"status":"authorized","authorizedAccounts":1,
          "accounts":[{"advertiserId":"adv1","name":"主账户"}]}""")
        on("GET", "/api/v2/ai/providers", """{"providers":[{"provider":"deepseek","name":"DeepSeek","enabled":true,
          "defaultModel":"deepseek-chat"}]}""")
        // Mixes an addon entry, an expired platform entry and one active platform entry.
        // ApiClientTest expects p2 to be the one chosen.
        on("GET", "/api/v2/subscriptions", """[{"id":"x","kind":"addon","status":"active","plan":"annual"},
          {"id":"p1","kind":"platform","status":"expired","plan":"monthly"},
          {"id":"p2","kind":"platform","status":"active","plan":"quarterly","startsAt":"2025-01-01","endsAt":"2025-04-01","price":1980}]""")
    }
}

/** Runs the main looper until [done] holds: coroutines on Main resume there after their IO work. */
fun idleUntil(done: () -> Boolean) {
    // 500 rounds with a 10 ms sleep each give the condition at least about five seconds before the
    // test fails.
    repeat(500) {
        // Runs every task already posted to the main looper, so the check below sees any results
        // that coroutines on Main have resumed with.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}
