/*
 * Checks how HgAgentSurfaceBuilder turns a delivery control state, agent parameters and control
 * records into the display model. It also checks the delivery parser and the material-count
 * validation. A single fixture, controlState, feeds both the builder and the parser. Its numbers
 * therefore drive every expected string below: hourly spend on today, yesterday and seven days
 * ago, two weeks of daily totals, and three atomic plans. The builder test edits the parameters
 * from HgAgentParameters.make before building, so those assertions rely on make producing a
 * manual_viral_scale combination state.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.AgentDraft
import com.jalbedor.app.model.HgAgentSurface
import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HgAgentSurfaceBuilderTest {
    /**
     * today is an ISO date string, since controlState parses it with LocalDate.parse and compares
     * it with LocalDate.toString values.
     */
    private val today = HgShanghai.dayString()
    private val yesterday = HgShanghai.daysAgo(1)

    /** Two weeks of daily totals (ROI 2 last week, 3 this week), hourly spend on three days and three atomic plans. */
    private fun controlState(): JSONObject {
        // Monday of the current week. The loop builds last week (revenue 200 a day) and then this
        // week (300 a day), with each day spending 100, which gives the ROI 2.00 and 3.00 weekly
        // rows asserted later.
        val monday = LocalDate.parse(today).with(DayOfWeek.MONDAY)
        val weeks = JSONArray()
        for ((start, revenue) in listOf(monday.minusDays(7) to 200, monday to 300)) {
            val days = JSONArray()
            for (i in 0L..6L) {
                val date = start.plusDays(i).toString()
                // ISO dates compare correctly as strings, so only days up to today are flagged
                // hasSpend and the rest of this week stays empty.
                days.put(JSONObject().put("date", date).put("hasSpend", date <= today).put("spend", 100).put("revenue", revenue))
            }
            weeks.put(JSONObject().put("days", days))
        }
        fun point(date: String, hour: Int, spend: Int, revenue: Int) =
            JSONObject().put("businessDate", date).put("hour", hour).put("spend", spend).put("revenue", revenue)
        return JSONObject()
            .put("liveBroadcastState", "OFFLINE")
            .put("atomicPlans", JSONObject()
                .put("p1", JSONObject().put("kind", "chase").put("planId", "9001").put("state", "running")
                    .put("platformStatus", "ok").put("raceStage", "initial"))
                .put("p2", JSONObject().put("id", "main").put("state", "paused"))
                .put("p3", JSONObject().put("id", "p3").put("state", "observing").put("raceStage", "reselect")))
            .put("timeline", JSONObject()
                .put("hour", JSONObject().put("overall", JSONObject().put("hasSpend", true).put("spend", 12)))
                .put("materialHourlySpend", JSONArray()
                    .put(point(today, 9, 100, 300)).put(point(today, 10, 50, 50))
                    .put(point(yesterday, 9, 40, 40)).put(point(HgShanghai.daysAgo(7), 9, 80, 160)))
                .put("weeklyTrend", JSONObject().put("weeks", weeks)))
    }

    @Test fun emptyInputGivesTheEmptySurface() {
        assertSame(HgAgentSurface.empty, HgAgentSurfaceBuilder.build(null, null, null))
        // An empty object, the string "{}" and an empty record array must all yield the shared
        // empty instance rather than an equal copy, hence assertSame.
        assertSame(HgAgentSurface.empty, HgAgentSurfaceBuilder.build(JSONObject(), "{}", JSONArray()))
    }

    @Test fun surfaceIsBuiltFromControlStateParametersAndRecords() {
        val draft = AgentDraft(
            chaseMaterials = mapOf("1000001" to "viral_scale", "1000002" to "viral_scale", "1000003" to "viral_scale"),
            includeTimePlan = true, timePlanSlotsJson = """[{"id":"8-12","startHour":8,"endHour":12,"peak":true}]""",
        )
        val parameters = HgAgentParameters.make(draft)
        val states = parameters.getJSONObject("chase").getJSONObject("chaseCombinationStates")
        // Effective limit 4 against a base of 3, with two active, one eliminated and one succeeded
        // plan. These match the created count 4 (2 + 1 + 1) and the 50% win rate (1 succeeded out
        // of 1 succeeded plus 1 eliminated) asserted below.
        states.getJSONObject("manual_viral_scale").put("effectiveLimit", 4).put("eliminatedCount", 1)
            .put("activePlanIds", JSONArray(listOf("p2", "p3"))).put("succeededPlanIds", JSONArray(listOf("p1")))
        // A combination whose effectiveLimit is 0 is expected to come out disqualified, with a
        // penalty of 3, its whole base limit.
        states.put("manual_race_test", JSONObject().put("strategy", "race_test").put("baseLimit", 3).put("effectiveLimit", 0))
        val records = JSONArray()
            .put(JSONObject().put("id", "r1").put("recordedAt", HgShanghai.now().withHour(9).withMinute(30).toInstant().toString())
                .put("toolName", "qianchuan.plan.budget.update").put("kind", "chase").put("reason", "ROI 达标"))
            .put(JSONObject().put("toolName", "qianchuan.plan.status.pause").put("blockedBy", "roi_guard").put("reason", "低于保本"))

        // controlState may come as a serialized string, as the server sometimes sends it.
        val surface = HgAgentSurfaceBuilder.build(controlState().toString(), parameters, records)

        // Today's hours give spend 100 + 50 = 150 and revenue 300 + 50 = 350, so ROI is 350 / 150
        // = 2.33.
        assertEquals("今日消耗 ¥150 · ROI 2.33", surface.headline)
        assertEquals("未开播待命" to "warning", surface.liveTitle to surface.liveTone)
        // The latest hourly point is hour 10, so data runs to 11:00, and the count 2 is the number
        // of records passed in.
        assertEquals("小时数据截至 11:00 · 控制动作 2 条", surface.footnote)
        val slot = surface.slots.single()
        // The 08–12 slot covers hours 9 and 10 today (¥150) and hour 9 seven days ago (¥80). The
        // ¥60 average matches (40 + 80) / 2 over the two earlier days, and pace is 150 / 60 =
        // 250%.
        assertEquals(listOf("08–12 高峰", "4 小时", "¥150", "¥80", "¥60", "近 2 日", "进度 250%"),
            listOf(slot.badge, slot.planned, slot.today, slot.lastWeek, slot.average, slot.averageCaption, slot.pace))

        assertEquals(listOf("今日", "昨日"), surface.clocks.take(2).map { it.id })
        assertEquals(listOf("09:00 ¥100 ROI 3.00", "10:00 ¥50 ROI 1.00"),
            surface.clocks[0].cells.map { "${it.label} ${it.value} ${it.sub}" })
        assertEquals(listOf("昨日 08–12 ¥40", "今日 08–12 ¥150"), surface.intervals.map { "${it.date} ${it.range} ${it.spend}" })
        // Both intervals are expected to be manual and to carry an ROI.
        assertTrue(surface.intervals.all { it.manual && it.hasRoi })

        assertEquals(listOf("素材放量"), surface.materials.map { it.tag }.distinct())
        assertEquals(listOf("素材 1000001", "素材 1000002", "素材 1000003"), surface.materials.map { it.title })
        assertEquals(today, surface.materials[0].day)

        assertEquals(
            listOf("数据 已写入", "直播 未开播", "素材测试 开启", "素材放量 开启", "消耗追赶 关闭", "分时 开启 1 段", "护栏 拦截 1"),
            surface.gates.map { "${it.label} ${it.value}" },
        )
        // Notes follow the atomic plans in fixture order, then one note per blocked record as
        // toolName@blockedBy: reason. The raceStage of p3 is not part of its note.
        assertEquals(
            listOf("chase: 9001 running ok initial", "main: paused", "p3: observing", "qianchuan.plan.status.pause@roi_guard: 低于保本"),
            surface.notes.map { it.value },
        )

        val (viral, race) = surface.combinations
        assertEquals(listOf("素材放量", "运行中", "3", "4", "2", "4", "1", "1", "50%", "1", "0"),
            listOf(viral.title, viral.statusLabel, viral.baseLimit, viral.effective, viral.active, viral.created,
                viral.eliminated, viral.succeeded, viral.winRate, viral.reward, viral.penalty))
        assertEquals("3 个素材", viral.hint)
        assertEquals(listOf("素材测试", "true", "3"), listOf(race.title, race.disqualified.toString(), race.penalty))

        val (chase, blocked) = surface.journals
        // The chase record at 09:30 picks up today's hour 9: ¥100 spend, ¥300 revenue, ROI 3.00.
        assertEquals(listOf("qianchuan.plan.budget.update", "¥100", "¥300", "3.00", "09 时消耗"),
            listOf(chase.kind, chase.spend, chase.gmv, chase.roi, chase.spendLabel))
        assertTrue(chase.chase && !chase.control)
        assertEquals(listOf("—", "roi_guard", "低于保本", ""), listOf(blocked.spend, blocked.endReason, blocked.reason, blocked.whenText))
        assertTrue(blocked.control)

        val weekly = surface.weekly
        assertTrue(weekly.hasData)
        assertEquals(listOf("本周", "上周"), weekly.rows.map { it.weekLabel })
        assertEquals(listOf("3.00", "2.00"), weekly.rows.map { it.roi })
        // Only this week's ROI of 3.00 is flagged good; last week's 2.00 is not.
        assertEquals(listOf(true, false), weekly.rows.map { it.roiGood })
        assertEquals("周均", weekly.average?.weekLabel)
        assertEquals(today, weekly.days.single { it.isToday }.id)
        assertTrue(weekly.days.any { it.isAverage })
    }

    @Test fun deliveryParserReadsTodayYesterdayAndTheRaceStage() {
        // The parser takes the JSONObject directly, while the builder above received it
        // serialized.
        val snapshot = HgDeliveryParser.parse(controlState())!!
        assertEquals("OFFLINE", snapshot.liveBroadcastState)
        assertEquals(24, snapshot.hourlyPoints.size)
        assertEquals(100.0 to true, snapshot.hourlyPoints[9].let { it.spend to it.hasData })
        assertEquals(false, snapshot.hourlyPoints[11].hasData)
        assertEquals(40.0, snapshot.yesterdayHourly[9].spend, 0.0)
        // Yesterday's spend is 100, the weekly-trend daily total, not the 40 from yesterday's
        // hourly point.
        assertEquals(100.0, snapshot.yesterdaySpend!!, 0.0)
        // lastHourSpend comes from timeline.hour.overall, not from the hourly series.
        assertEquals(12.0, snapshot.lastHourSpend!!, 0.0)
        val race = snapshot.raceStage!!
        assertEquals(listOf(3, 1, 1), listOf(race.currentStage, race.activeCandidateCount, race.promotedPlanCount))
        assertEquals("阶段3：复选" to "追投计划 1 条，当前阶段 1 条", race.stageName to race.evaluationSummary)

        val noTimeline = HgDeliveryParser.parse("""{"liveBroadcastState":"LIVING"}""")!!
        assertEquals("LIVING", noTimeline.liveBroadcastState)
        assertTrue(noTimeline.hourlyPoints.isEmpty())
        assertNull(noTimeline.raceStage)
        // An object with no recognised fields ("{}") yields null, unlike the object above that
        // only has liveBroadcastState.
        for (value in listOf(null, "", "{}", "not json", JSONArray())) assertNull(HgDeliveryParser.parse(value))
    }

    @Test fun materialSelectionsMustHoldTheRightCountOfValidIds() {
        // Ids are six-digit strings from 100001 upward, all mapped to the same kind.
        fun ids(count: Int, kind: String) = (1..count).associate { (100000 + it).toString() to kind }
        assertNull(HgAgentParameters.validateMaterials(emptyMap()))
        // The race_test ids get a leading 9 so they don't overwrite the three 放量 keys when the
        // maps are merged. Chinese and English kind names both count.
        assertNull(HgAgentParameters.validateMaterials(ids(3, "放量") + ids(20, "race_test").mapKeys { "9${it.key}" }))
        // An entry with an unrecognised kind is ignored, even though its id is not numeric.
        assertNull(HgAgentParameters.validateMaterials(ids(3, "viral_scale") + mapOf("abc" to "unknown")))
        assertEquals("素材放量需选择 3 个高潜素材，当前已选 4 个", HgAgentParameters.validateMaterials(ids(4, "viral_scale")))
        assertEquals("素材测试需选择 20 个素材，当前已选 19 个", HgAgentParameters.validateMaterials(ids(19, "测试")))
        // Keys are trimmed before counting, so the two spellings of 123456 count as one material.
        assertEquals("消耗追赶需选择 20 个素材，当前已选 1 个", HgAgentParameters.validateMaterials(mapOf("123456" to "追赶", " 123456" to "pace_fill")))
        // The id is trimmed before it is checked, and a five-digit id is reported as invalid.
        assertEquals("素材 ID 12345 无效，请重新加载主计划素材", HgAgentParameters.validateMaterials(mapOf(" 12345 " to "viral_scale")))
    }
}
