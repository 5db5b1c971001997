/*
 * Validates an agent draft, POSTs it as JSON to the agents endpoint and maps the reply into an
 * AgentResult. Validation errors, a non-object reply and exceptions all return a failed result
 * with no agent.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.AgentDraft
import com.jalbedor.app.model.AgentResult
import com.jalbedor.app.model.ExecutionMode
import org.json.JSONObject

internal fun ApiClient.createAgent(draft: AgentDraft): AgentResult {
    // Missing chase materials are validated as an empty map; any error message stops creation
    // before a request.
    val materialError = HgAgentParameters.validateMaterials(draft.chaseMaterials ?: emptyMap())
    if (materialError != null) return AgentResult(false, materialError, null)
    val businessMode = draft.operationMode.ifEmpty { "multi_product_multi_link" }

    // Official API mode sends the fixed browser id "official_api" instead of the draft's, and goal
    // is always an empty object.
    val body = JSONObject()
        .put("name", draft.name)
        .put("platform", "douyin")
        .put("scene", draft.scene.raw)
        .put("businessMode", businessMode)
        .put("executionMode", draft.executionMode.raw)
        .put("strategyParameters", HgAgentParameters.make(draft))
        .put("strategyId", draft.strategyId)
        .put("strategyVersion", draft.strategyVersion)
        .put("browserInstanceId", if (draft.executionMode == ExecutionMode.officialApi) "official_api" else draft.browserInstanceId)
        .put("shopId", draft.shopId)
        .put("adAccountId", draft.adAccountId)
        .put("targetId", draft.targetId)
        .put("budgetLimit", draft.budgetLimit)
        .put("targetRoi", draft.targetRoi)
        .put("breakEvenRoi", draft.breakEvenRoi)
        .put("goal", JSONObject())
    return try {
        val payload = request("/api/v2/agents", method = "POST", body = body, timeout = 30) as? JSONObject
            ?: return AgentResult(false, "创建响应无效", null)
        AgentResult(true, "Agent 已创建", mapAgent(payload, emptyList()))
    } catch (error: Exception) {
        AgentResult(false, error.message ?: "创建失败", null)
    }
}
