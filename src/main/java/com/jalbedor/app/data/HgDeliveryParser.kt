/*
 * Turns a loosely typed delivery payload into a ControlSnapshot. parse opens the root through
 * Jsons and always derives the race stage from atomicPlans and the live broadcast state. When a
 * timeline object is present, it also fills today's and yesterday's hourly series from
 * materialHourlySpend, yesterday's totals from weeklyTrend, and the last-hour spend from
 * hour.overall. Both days come from HgShanghai, so they are Beijing calendar days. The private
 * helpers are stateless and return null or empty lists instead of throwing.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.ControlSnapshot
import com.jalbedor.app.model.HourPoint
import com.jalbedor.app.model.RaceStage
import org.json.JSONObject

/** LiveBroadcastState / HourlyTimeline / WeeklyTrend / AtomicPlans 解析。*/
object HgDeliveryParser {

    fun parse(value: Any?): ControlSnapshot? {
        val root = Jsons.obj(value) ?: return null
        // An empty root yields null, not a snapshot filled with defaults.
        if (root.length() == 0) return null

        val timeline = root.optJSONObject("timeline")
        if (timeline == null) {
            // 无 timeline 时只给阶段和直播状态，其余取默认值
            return ControlSnapshot(
                raceStage = raceStage(root.opt("atomicPlans")),
                liveBroadcastState = Jsons.str(root.opt("liveBroadcastState")),
            )
        }

        val today = HgShanghai.dayString()
        val yesterday = HgShanghai.daysAgo(1)

        // Holds yesterday's (spend, revenue) pair, or null when no weekly entry for that date has
        // hasSpend set to true.
        val week = weeklyDay(timeline.opt("weeklyTrend"), yesterday)
        val hour = timeline.optJSONObject("hour")?.optJSONObject("overall")

        // lastHourSpend is filled only when hour.overall.hasSpend is a real boolean true; a
        // missing or non-boolean flag leaves it null rather than 0.
        return ControlSnapshot(
            raceStage = raceStage(root.opt("atomicPlans")),
            liveBroadcastState = Jsons.str(root.opt("liveBroadcastState")),
            hourlyPoints = hourlyPoints(timeline.opt("materialHourlySpend"), today),
            yesterdayHourly = hourlyPoints(timeline.opt("materialHourlySpend"), yesterday),
            yesterdaySpend = week?.first,
            yesterdayRevenue = week?.second,
            lastHourSpend =
                if (hour?.opt("hasSpend")?.let(Jsons::bool) == true) Jsons.dbl(hour?.opt("spend"))
                else null,
        )
    }

    private fun raceStage(value: Any?): RaceStage? {
        val plans = Jsons.obj(value) ?: return null
        if (plans.length() == 0) return null
        var chaseCount = 0
        val stageCounts = mutableMapOf<String, Int>()

        // atomicPlans is an object keyed per plan; values that are not objects are ignored.
        for (item in Jsons.childObjects(plans)) {
            // Chase plans are counted whatever their stage.
            if (Jsons.str(item.opt("kind")) == "chase") chaseCount++
            val raceStage = Jsons.str(item.opt("raceStage"))
            if (raceStage.isNotEmpty()) stageCounts[raceStage] = (stageCounts[raceStage] ?: 0) + 1
        }

        // 既无追投计划也无阶段计数时不给阶段
        if (chaseCount == 0 && stageCounts.isEmpty()) return null

        val order = listOf("preselect", "initial", "reselect", "observe")
        // The current stage is the furthest stage in this order that has at least one plan: counts
        // {preselect:3, reselect:1} give "reselect". Stage names outside the list are counted but
        // never chosen. With only chase plans, the stage falls back to preselect.
        val current = order.lastOrNull { (stageCounts[it] ?: 0) > 0 } ?: "preselect"
        // The stage number is 1-based: reselect at index 2 gives stage 3 and the name "阶段3：复选".
        val stage = order.indexOf(current).let { if (it < 0) 1 else it + 1 }
        val names = listOf("预选", "初赛", "复选", "观察")

        // Active counts preselect plus initial, and promoted counts reselect plus observe.
        // passedVerification is always true and terminatedPlanCount is always 0 here.
        return RaceStage(
            currentStage = stage,
            stageName = "阶段$stage：${names[stage - 1]}",
            passedVerification = true,
            evaluationSummary = "追投计划 $chaseCount 条，当前阶段 ${stageCounts[current] ?: 0} 条",
            activeCandidateCount = (stageCounts["preselect"] ?: 0) + (stageCounts["initial"] ?: 0),
            promotedPlanCount = (stageCounts["reselect"] ?: 0) + (stageCounts["observe"]
                ?: 0),
            terminatedPlanCount = 0,
        )
    }

    private fun hourlyPoints(value: Any?, day: String): List<HourPoint> {
        val points = Jsons.objects(value)
        if (points.isEmpty()) return emptyList()
        val spends = DoubleArray(24)
        val revenues = DoubleArray(24)
        val spendSlots = BooleanArray(24)
        for (point in points) {
            val businessDate = Jsons.str(point.opt("businessDate"))
            // Accepts an exact date or any longer string that starts with it, such as a date-time.
            if (businessDate != day && !businessDate.startsWith(day)) continue
            val hour = Jsons.int(point.opt("hour"))
            // Hours outside 0..23 are dropped, so the fixed 24-slot arrays cannot overflow.
            if (hour !in 0..23) continue
            // Points for the same hour accumulate: spends of 1.5 and 2.0 at hour 9 sum to 3.5. A
            // missing value adds 0.
            spends[hour] += Jsons.dbl(point.opt("spend")) ?: 0.0
            revenues[hour] += Jsons.dbl(point.opt("revenue")) ?: 0.0
            // A slot is marked as having data even when its spend field is absent.
            spendSlots[hour] = true
        }
        // With no matching point, the result is an empty list rather than 24 zero points.
        if (!spendSlots.any { it }) return emptyList()
        // Otherwise the result always has 24 points; hours without data carry 0.0 and a false
        // flag.
        return (0..23).map { hour ->
            HourPoint(
                hour, spends[hour], revenues[hour],
                spends[hour], revenues[hour],
                spendSlots[hour],
            )
        }
    }

    private fun weeklyDay(value: Any?, date: String): Pair<Double, Double>? {
        val trend = Jsons.obj(value) ?: return null
        // Weeks and days are scanned in array order, and the first matching day wins.
        for (week in Jsons.objects(trend.opt("weeks"))) {
            for (day in Jsons.objects(week.opt("days"))) {
                // 只认 hasSpend 为 true 的日，不用空字段猜 0
                if (Jsons.str(day.opt("date")) == date &&
                    Jsons.bool(day.opt("hasSpend")) == true)
                    return (Jsons.dbl(day.opt("spend")) ?: 0.0) to
                            (Jsons.dbl(day.opt("revenue")) ?: 0.0)
            }
        }
        return null
    }
}
