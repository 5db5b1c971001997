/*
 * Fetches the events list, returning null when the request throws anything.
 */
package com.jalbedor.app.data

internal suspend fun ApiClient.loadEvents(): Any? {
    return try {
        request("/api/v2/events")
    } catch (_: Throwable) {
        null
    }
}
