/*
 * Fetches strategies; a null result lets buildSnapshot substitute an empty list.
 */
package com.jalbedor.app.data

internal suspend fun ApiClient.loadStrategies(): Any? {
    return try {
        request("/api/v2/strategies")
    } catch (_: Throwable) {
        null
    }
}
