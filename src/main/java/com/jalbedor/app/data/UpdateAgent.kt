/*
 * Defines a file-private, blocking agent update that checks chase materials and then PUTs a
 * narrower body than ApiClient's agentBody. The body has no scene, execution mode, account or
 * browser fields, and the call uses request's default 30-second timeout. Callers must already be
 * off the main thread. Any 2xx reply counts as success.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.ActionResult
import com.jalbedor.app.model.AgentDraft
import org.json.JSONObject

private fun ApiClient.updateAgent(draft: AgentDraft, agentId: String): ActionResult {
    val chaseError = HgAgentParameters.validateMaterials(draft.chaseMaterials ?: emptyMap())
    chaseError?.let { return ActionResult(false, it) }
    val payload = JSONObject()
        .put("name", draft.name)
        .put("businessMode", draft.operationMode.ifEmpty { "multi_product_multi_link" })
        .put("strategyId", draft.strategyId)
        .put("strategyVersion", draft.strategyVersion)
        .put("budgetLimit", draft.budgetLimit)
        .put("targetRoi", draft.targetRoi)
        .put("breakEvenRoi", draft.breakEvenRoi)
        .put("strategyParameters", HgAgentParameters.make(draft))
    return try {
        request("/api/v2/agents/${escape(agentId)}", "PUT", payload)
        ActionResult(true, "Agent 参数已更新")
    } catch (error: Exception) {
        ActionResult(false, error.message ?: "更新失败")
    }
}
