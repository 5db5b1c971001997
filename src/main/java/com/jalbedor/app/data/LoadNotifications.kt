/*
 * Fetches notifications, returning null when the request throws anything.
 */
package com.jalbedor.app.data

internal suspend fun ApiClient.loadNotifications(): Any? {
    return try {
        request("/api/v2/notifications")
    } catch (_: Throwable) {
        null
    }
}
