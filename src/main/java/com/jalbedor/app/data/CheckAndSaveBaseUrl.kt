/*
 * Switches the client to a typed server address, and keeps and persists it only when an
 * unauthenticated health check answers ok true; otherwise the old address comes back.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.ActionResult
import org.json.JSONObject

internal fun ApiClient.checkAndSaveBaseURL(raw: String): ActionResult {
    val candidate = ApiClient.normalize(raw)
    val scheme = candidate.substringBefore("://").lowercase()
    val host = candidate.substringAfter("://", "").substringBefore("/").substringBefore(":")
    if ((scheme != "https" && scheme != "http") || host.isEmpty() || !candidate.contains("://")) {
        return ActionResult(false, "请输入有效的服务地址")
    }

    // The new address is only kept when the health check succeeds.
    val previous = baseUrl
    // Set before the request; both failure branches restore previous.
    baseUrl = candidate
    return try {
        val payload = request("/health", timeout = 15, authenticated = false) as? JSONObject
        if (payload != null && payload.optBoolean("ok", false)) {
            prefs.edit().putString("jalbedor.api.baseUrl", candidate).apply()
            ActionResult(true, "已连接 $candidate")
        } else {
            baseUrl = previous
            ActionResult(false, "服务未就绪")
        }
    } catch (error: Exception) {
        baseUrl = previous
        ActionResult(false, error.message ?: "无法连接")
    }
}
