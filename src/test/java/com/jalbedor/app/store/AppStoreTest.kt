/*
 * Drives AppStore against a local TestServer. setUp signs in through the SMS verify route and
 * waits for the first load. Each test then stubs a route with server.on, calls a store action, and
 * checks both the local lists and the recorded requests. A stub must be registered before the call
 * that uses it, and a later stub for the same method and path replaces the earlier one, as the two
 * pause routes show.
 */
package com.jalbedor.app.store

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.jalbedor.app.TestServer
import com.jalbedor.app.idleUntil
import com.jalbedor.app.model.AgentDraft
import com.jalbedor.app.model.AgentStatus
import com.jalbedor.app.model.Strategy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: TestServer
    private lateinit var store: AppStore

    @Before fun setUp() {
        server = TestServer().start(app)
        server.snapshot()
        server.on("POST", "/api/v2/auth/sms/verify", """{"token":"t1","user":{"id":"u1","phone":"13800000000","name":"王店长","role":"merchant"}}""")
        store = AppStore(app)
        // A new store starts signed out, and login must succeed before the load that hasLoadedOnce
        // waits for.
        assertFalse(store.signedIn)
        assertTrue(runBlocking { store.login("13800000000", "123456") }.ok)
        idleUntil { store.hasLoadedOnce }
    }

    @After fun tearDown() = server.stop()

    @Test fun loginLoadsTheSnapshotAndActionsPatchTheList() = runBlocking {
        assertTrue(store.signedIn)
        assertEquals(listOf("a2", "a1"), store.agents.map { it.id })
        assertEquals(listOf("王店长", "13800000000"), listOf(store.userName, store.userPhone))
        assertEquals("quarterly", store.subscription?.plan)
        assertEquals(listOf("adv1"), store.officialAccounts.map { it.id })
        assertEquals(2, store.unreadCount)

        val chrome = store.agent("a2")!!
        // No route is stubbed for starting a2; the store answers with a message, and only that
        // message is checked.
        assertEquals("Chrome 插件模式仍需在 Desktop Local Gateway 中启动", store.perform("start", chrome))
        server.on("POST", "/api/v2/agents/a2/stop", "{}")
        assertEquals("Agent 已停止", store.perform("stop", chrome))
        assertEquals(AgentStatus.stopped, store.agent("a2")!!.status)

        val live = store.agent("a1")!!
        server.on("POST", "/api/v2/agents/a1/pause", """{"severity":"warning","message":"浏览器被占用"}""")
        // A pause response carrying a warning severity surfaces its message and leaves the agent
        // running, so the same takeover is tried again below with an empty body.
        assertEquals("浏览器被占用", store.perform("takeover", live))
        assertEquals(AgentStatus.running, store.agent("a1")!!.status)
        // Edits are refused while the agent is running, before any PUT route exists.
        assertEquals("Agent 正在运行或监控中，修改参数请先暂停 Agent", store.updateAgent(live, AgentDraft(name = "x")).message)
        server.on("POST", "/api/v2/agents/a1/pause", "{}")
        assertEquals("已人工接管", store.perform("takeover", live))
        assertEquals(AgentStatus.pausedUser, store.agent("a1")!!.status)

        server.on("PUT", "/api/v2/agents/a1", "{}")
        // The PUT response is an empty object, so the name and budget asserted next come from the
        // draft applied to the local list.
        assertTrue(store.updateAgent(store.agent("a1")!!, AgentDraft(name = "改名", strategyId = "s1", budgetLimit = 800.0)).ok)
        assertEquals("改名" to 800.0, store.agent("a1")!!.let { it.name to it.budgetLimit })
        server.on("POST", "/api/v2/agents", """{"id":"a9","name":"新建"}""")
        assertTrue(store.createAgent(AgentDraft(name = "新建")).ok)
        server.on("POST", "/api/v2/strategies/s1/copy", """{"id":"s9","name":"副本"}""")
        assertTrue(store.copyStrategy(Strategy("s1", "稳健放量"), "副本").ok)
        // Created agents and copied strategies are put at the front of their lists.
        assertEquals("a9" to "s9", store.agents.first().id to store.strategies.first().id)
    }

    @Test fun markAllReadClearsNotificationsAndRuntimeEvents() = runBlocking {
        server.on("POST", "/api/v2/notifications/read", "{}")
        store.markAllEventsRead()
        // Only the unread notification goes to the server; the runtime event is kept read here.
        assertEquals("""{"ids":["n1"]}""", server.body("POST", "/api/v2/notifications/read").toString())
        server.on("GET", "/api/v2/notifications", """[{"id":"n1","type":"risk","title":"ROI 预警","read":true}]""")
        store.refreshNow()
        // Waits for the third /me request and for both the notification and the runtime event to
        // be present before checking read state.
        idleUntil { server.calls("GET", "/api/v2/me").size == 3 && store.events.size == 2 }
        assertEquals(0, store.unreadCount)
        assertTrue(store.events.all { it.isRead })
    }

    @Test fun anUnpaidCheckoutIsRefusedAndAnExpiredSessionSignsOut() = runBlocking {
        server.on("POST", "/api/v2/subscriptions/checkout", """{"error":"订单未支付"}""", code = 402)
        val before = server.requests.size
        assertEquals(false to "订单未支付", store.checkout("annual", "wechat").let { it.ok to it.message })
        // Exactly one request goes out, so the 402 is not retried, and the stored subscription
        // stays quarterly.
        assertEquals(before + 1, server.requests.size)
        assertEquals("quarterly", store.subscription?.plan)

        server.on("GET", "/api/v2/me", "{}", code = 401)
        // A 401 from /me during refresh signs the store out and clears the API session.
        store.refreshNow()
        idleUntil { !store.signedIn }
        assertFalse(store.api.hasSession())

        store.logout()
        // logout empties the agents, the events and the user name.
        assertTrue(store.agents.isEmpty() && store.events.isEmpty() && store.userName.isEmpty())
    }
}
