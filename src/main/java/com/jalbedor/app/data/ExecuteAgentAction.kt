/*
 * Maps an app action through agentActionRoute to an agent endpoint and POSTs to it under the
 * escaped agent id. Start and resume share lease, takeover reuses pause, and only reset_quota
 * sends a body, carrying combinationKey.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.ActionResult
import org.json.JSONObject

internal fun ApiClient.executeAgentAction(action: String, combinationKey: String, agentId: String): ActionResult {
    // An action missing from the table fails here without any request.
    val (path, success, body) = agentActionRoute(action, combinationKey)
        ?: return ActionResult(false, "不支持的操作")
    return try {
        // The response is discarded; only an exception counts as failure.
        request("/api/v2/agents/${escape(agentId)}/$path", method = "POST", body = body)
        ActionResult(true, success)
    } catch (error: Exception) {
        ActionResult(false, error.message ?: "操作失败")
    }
}

/**
 * The routing table from an app action to its agent endpoint, success text and body; null for an
 * action the table does not know.
 */
internal fun agentActionRoute(action: String, combinationKey: String): Triple<String, String, JSONObject?>? =
    when (action) {
        "observe" -> Triple("observe", "Agent 已进入观察状态", null)
        "inspect" -> Triple("inspect", "Agent 已进入监察状态", null)
        "start", "resume" -> Triple("lease", "Agent 已交由云端 API Runtime 运行", null)
        "pause" -> Triple("pause", "Agent 已暂停", null)
        "takeover" -> Triple("pause", "已人工接管", null)
        "stop" -> Triple("stop", "Agent 已停止", null)
        "reset_quota" -> Triple(
            "chase-quota/reset",
            "策略追投配额与熔断状态已重置",
            JSONObject().put("combinationKey", combinationKey),
        )
        else -> null
    }
