/*
 * Sends one read request per notification id, sequentially, on the IO dispatcher.
 */
package com.jalbedor.app.data

// 单条通知标记失败时忽略, 继续处理其余通知.
internal suspend fun ApiClient.markNotificationsRead(ids: List<String>) = io {
    for (id in ids) {
        // Empty ids are skipped.
        if (id.isNotEmpty()) {
            runCatching {
                request("/api/v2/notifications/${escape(id)}/read", "POST", null)
            }
        }
    }
}
