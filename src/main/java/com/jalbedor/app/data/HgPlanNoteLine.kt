/*
 * Renders a plan record as one note line, joining five fields with single spaces in the order
 * shown above.
 */
package com.jalbedor.app.data

/** 字块：`kind: planId state platformStatus raceStage` */
internal object HgPlanNoteLine : (org.json.JSONObject) -> CharSequence {
    override fun invoke(plan: org.json.JSONObject): CharSequence {
        val kind = Jsons.str(plan.opt("kind"))
        // A plan with no planId shows as pending.
        val id = Jsons.str(plan.opt("planId")).ifEmpty { "pending" }
        val state = Jsons.str(plan.opt("state"))
        val platformStatus = Jsons.str(plan.opt("platformStatus"))
        val raceStage = Jsons.str(plan.opt("raceStage"))
        return "$kind: $id $state $platformStatus $raceStage"
    }
}
