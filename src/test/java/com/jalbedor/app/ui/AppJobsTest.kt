/*
 * Runs each user job through the real MainActivity in Compose under Robolectric, with FakeCloud
 * answering the API. AppScreens holds the shared steps: see polls the semantics tree for up to 20
 * seconds; node, click, tab and type find nodes and act on them; sent waits for a request and
 * parses its body. Each test therefore reads as a script of taps and expectations. Subclasses
 * choose whether a stored session exists, which decides whether the app opens on the workspace or
 * on the sign-in screen.
 */
package com.jalbedor.app.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalbedor.app.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity started against a [FakeCloud] (with a stored session when [signedIn]), and the steps the jobs take. */
@RunWith(AndroidJUnit4::class)
// Tall, so every screen fits without scrolling; narrow, because under Robolectric a text field in a
// material3 AlertDialog re-lays itself out for ever (never idle) on wider screens, e.g. w411dp.
@Config(qualifiers = "w320dp-h2400dp")
abstract class AppScreens(signedIn: Boolean) {
    val cloud = FakeCloud(signedIn)
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * cloud is the outer rule, so it is in place before the activity launches and stays until
     * after it closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(cloud).around(compose)
    /**
     * The getter reads the preferences anew on each access, so assertions see values written
     * during the test.
     */
    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("jalbedor", Context.MODE_PRIVATE)

    fun see(text: String, substring: Boolean = false, shown: Boolean = true) = try {
        // With shown = false the same wait checks that the text is absent. Text matches the whole
        // string unless substring is set.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == shown }
    } catch (e: Throwable) {
        // On timeout every root, dialogs included, is printed along with the "METHOD /path" keys
        // requested so far.
        val screen = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString() }
        throw AssertionError("\"$text\" ${if (shown) "not shown" else "still shown"}; requests: ${cloud.calls.map { it.first }}\n$screen", e)
    }
    fun gone(text: String) = see(text, shown = false)
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Waits first, then takes the first match, since a label may appear more than once.
        see(text, substring); return compose.onAllNodesWithText(text, substring).onFirst()
    }
    /**
     * performScrollTo throws for a node outside any scrollable container, so that failure is
     * ignored and the click goes ahead.
     */
    fun click(node: SemanticsNodeInteraction) { runCatching { node.performScrollTo() }; node.performClick(); compose.waitForIdle() }
    fun click(text: String, substring: Boolean = false) = click(node(text, substring))
    /**
     * Tabs are found by content description plus a click action, not by visible text.
     */
    fun tab(label: String) = click(compose.onNode(hasContentDescription(label) and hasClickAction()))
    /** Replaces the text of the field that shows [shown] (its text, or its placeholder while empty). */
    fun type(shown: String, text: String) = compose.onNode(hasSetTextAction() and hasText(shown)).run {
        // Matching is by the text shown, so a field is found by its placeholder while empty or by
        // its current value when prefilled.
        runCatching { performScrollTo() }; performTextReplacement(text)
    }
    /** The body of the last request sent as [key], "METHOD /path", once it has come. */
    fun sent(key: String): JSONObject {
        compose.waitUntil(20_000) { cloud.of(key).isNotEmpty() }
        // The body of the most recent matching request is used, and a blank body is parsed as an
        // empty object.
        return JSONObject(cloud.of(key).last().second.ifBlank { "{}" })
    }
}

/** Each job of the app, signed in. */
class AppJobsTest : AppScreens(signedIn = true) {

    @Test fun overviewAfterFirstLoad() {
        see("正在运行")
        see("1 个 Agent 正在执行投放循环")
        see("直播主控")
        see("4,400") // today's GMV, 3600 + 800
        listOf("GET /api/v2/me", "GET /api/v2/agents", "GET /api/v2/strategies").forEach { assertTrue(it, cloud.of(it).isNotEmpty()) }
    }

    @Test fun agentsListAndFilter() {
        tab("投放")
        see("2 个 Agent")
        // The filter chip label pairs the status with its count.
        click("已暂停 1")
        see("1 个 Agent")
        see("商品副控")
        assertTrue(compose.onAllNodesWithText("直播主控").fetchSemanticsNodes().isEmpty())
    }

    @Test fun agentDetailAndPause() {
        click("直播主控")
        see("9001a1")
        see("稳健放量 · v2")
        click("追投")
        click("展开明细")
        see("胜率")
        click("收起明细")
        gone("胜率")
        click("暂停调控")
        // Waits for the pause request before expecting the button to switch to resume.
        sent("POST /api/v2/agents/a1/pause")
        see("恢复运行")
        see("已下发 pause")
    }

    @Test fun createAgent() {
        tab("投放")
        see("2 个 Agent")
        click(compose.onNode(hasContentDescription("创建 Agent")))
        type("例如：双十一直播间稳投", "夜场商品")
        click("下一步")
        click("商品主计划")
        click("下一步")
        click("我的夜间策略")
        click("下一步")
        click("创建并启动")
        val body = sent("POST /api/v2/agents")
        // The request must carry the typed name and the ids of the chosen target, strategy and ad
        // account.
        assertEquals("夜场商品|7001|s2|1700000000000001", listOf("name", "targetId", "strategyId", "adAccountId").joinToString("|") { body.getString(it) })
        see("Agent 已创建并加入调度")
        see("夜场商品")
    }

    @Test fun editAgent() {
        tab("投放")
        see("商品副控")
        click(compose.onAllNodes(hasContentDescription("更多") and hasClickAction()).onFirst())
        click("编辑")
        type("商品副控", "商品副控二号")
        // Three more steps lead to the budget step, whose field shows the current limit as 2000.0.
        repeat(3) { click("下一步") }
        type("2000.0", "6000")
        click("保存修改")
        val body = sent("PUT /api/v2/agents/a2")
        assertEquals("商品副控二号", body.getString("name"))
        // The budget is sent as a number even though it was typed as text.
        assertEquals(6000.0, body.getDouble("budgetLimit"), 0.0)
        see("Agent 参数已更新")
        see("商品副控二号")
    }

    @Test fun strategyCenter() {
        tab("策略")
        see("稳健放量"); see("我的夜间策略")
        click("使用中")
        // Each filter shows only its own group, checked by absence as well as presence.
        gone("我的夜间策略"); see("稳健放量")
        click("我的策略")
        gone("稳健放量"); see("我的夜间策略")
    }

    @Test fun strategyDetailAndCopy() {
        tab("策略")
        click("稳健放量")
        see("ROI 稳定在 3 以上")
        see("2 个 Agent")
        click("复制")
        see("复制策略")
        type("稳健放量 副本", "稳健放量·晚场")
        // The page also has a 复制 button, so the confirm button is picked by its dialog ancestor.
        click(compose.onNode(hasText("复制") and hasClickAction() and hasAnyAncestor(isDialog())))
        assertEquals("稳健放量·晚场", sent("POST /api/v2/strategies/s1/copy").getString("name"))
        see("策略已复制")
    }

    @Test fun createStrategyWithAiSynthesis() {
        tab("策略")
        click(compose.onNode(hasContentDescription("创建策略")))
        type("例如：直播间保 ROI 稳定放量", "夜间放量")
        type("明确要优化的业务目标与边界", "ROI 不低于 2.5")
        click("下一步"); click("下一步")
        type("例如：晚间高峰放量，ROI 低于保本线立即降速", "晚八点后加预算")
        click("让 AI 梳理动作与参数")
        val ask = sent("POST /api/v2/strategies/synthesize-parameters")
        // The synthesize request carries the idea from the third step together with the goal typed
        // on the first.
        assertEquals("晚八点后加预算|ROI 不低于 2.5", ask.getString("humanIdea") + "|" + ask.getString("goal"))
        see("按 ROI 分段调节预算")
        click("下一步")
        see("0.15")
        click("下一步")
        click("保存策略")
        val saved = sent("POST /api/v2/strategies")
        assertEquals("夜间放量", saved.getString("name"))
        // The 0.15 shown on the parameter step is saved as budgetIncrementRatio inside
        // parameterValues.
        assertEquals(0.15, saved.getJSONObject("parameterValues").getDouble("budgetIncrementRatio"), 0.0)
        see("策略已保存")
    }

    @Test fun dataCenterDiagnosis() {
        tab("数据")
        see("按 Agent 汇总")
        see("共 2 个 Agent")
        click("分析")
        click("全部 Agent")
        click("直播主控")
        click("运行诊断")
        // The diagnose request names the agent in both the path and the body.
        assertEquals("a1", sent("POST /api/v2/agents/a1/diagnose").getString("agentId"))
        see("ROI 低于目标")
        see("1. 素材衰退")
        see("降低预算 10%")
    }

    @Test fun settingsThemeAndOfficialAuthorization() {
        tab("我的")
        click("系统设置")
        click("暗色")
        see("已切换为暗色")
        // The chosen theme is stored under jalbedor.theme in the shared preferences.
        assertEquals("dark", prefs.getString("jalbedor.theme", ""))
        see("1 个")
        click("打开千川授权页")
        sent("GET /api/v2/qianchuan/official-api/authorize-url")
        // peekNextStartedActivity waits without consuming the intent; nextStartedActivity then
        // takes it so its address can be checked.
        compose.waitUntil(20_000) { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        assertTrue(shadowOf(compose.activity.application).nextStartedActivity.dataString!!.endsWith("/oauth/qianchuan/authorize"))
        type("粘贴回调 URL 或 auth_code", "https://cb.example/callback?auth_code=ab12cd&state=u1")
        click("提交并同步")
        // The pasted callback is expected to be sent unchanged as raw.
        assertEquals("https://cb.example/callback?auth_code=ab12cd&state=u1", sent("POST /api/v2/qianchuan/official-api/callback").getString("raw"))
        see("千川授权成功，新增 1 个账户")
        see("2 个")
    }

    @Test fun messagesMarkedRead() {
        tab("我的")
        click("1 条未读")
        see("消息 · 1 条未读")
        see("直播主控低于保本")
        click("全部已读")
        // Only the unread notification id is sent.
        assertEquals("[\"n1\"]", sent("POST /api/v2/notifications/read").getJSONArray("ids").toString())
        gone("消息 · 1 条未读")
    }

    @Test fun membershipCheckoutRefusedWhenUnpaid() {
        tab("我的")
        click("会员订阅")
        click("微信支付")
        click("开通季度会员", substring = true)
        val body = sent("POST /api/v2/subscriptions/checkout")
        assertEquals("quarterly|wechat", body.getString("plan") + "|" + body.getString("paymentMethod"))
        // A refused checkout leaves the membership shown as not opened.
        see("支付未完成：会员未开通")
        see("未开通")
    }

    @Test fun logOut() {
        tab("我的")
        click("账号")
        see("13800000000")
        click("退出登录")
        see("登录火圭")
        // Logging out clears the stored API token.
        assertEquals("", prefs.getString("jalbedor.api.token", ""))
    }
}

/**
 * Starts with no stored session, so the sign-in screen comes first.
 */
class SignInTest : AppScreens(signedIn = false) {
    @Test fun signInWithSmsCode() {
        see("登录火圭")
        type("请输入商家手机号", "13912345678")
        click("获取验证码")
        assertEquals("13912345678", sent("POST /api/v2/auth/sms/request").getString("phone"))
        type("6 位验证码", "246810")
        click("登录并进入工作台")
        assertEquals("246810", sent("POST /api/v2/auth/sms/verify").getString("code"))
        see("正在运行")
        // The token returned by the verify call is stored in the shared preferences.
        assertEquals("tk", prefs.getString("jalbedor.api.token", ""))
    }
}
