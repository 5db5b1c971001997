/*
 * Fetches one page of up to 100 main plans for an ad account through the official API tool
 * endpoint and extracts them as plan options.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.OfficialPlanOption
import com.jalbedor.app.model.SceneType
import org.json.JSONObject

internal fun ApiClient.fetchOfficialPlans(adAccountId: String, scene: SceneType): List<OfficialPlanOption> {
    val trimmedAdAccountId = adAccountId.trim()
    if (trimmedAdAccountId.isEmpty()) return emptyList()
    // Every scene other than live asks for video goods plans.
    val marketingGoal = if (scene == SceneType.live) "LIVE_PROM_GOODS" else "VIDEO_PROM_GOODS"
    return try {
        val response = request(
            "/api/v2/qianchuan/official-api/tools/execute",
            "POST",
            JSONObject()
                .put("adAccountId", trimmedAdAccountId)
                .put("toolName", "monitor.main_plan_list")
                .put("input", JSONObject().put("marketing_goal", marketingGoal).put("page", 1).put("page_size", 100)),
            timeout = 90,
        ) as? JSONObject
        extractOfficialPlans(response?.optJSONObject("result") ?: JSONObject(), scene)
    } catch (_: Exception) {
        // Any failure yields an empty list, the same as having no plans.
        emptyList()
    }
}
