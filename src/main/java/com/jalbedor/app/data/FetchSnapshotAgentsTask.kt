package com.jalbedor.app.data

/**
 * Returns the raw parsed response unmapped, using request's default method and options.
 */
internal fun ApiClient.fetchSnapshotAgentsTask(): Any? =
    request("/api/v2/agents")
