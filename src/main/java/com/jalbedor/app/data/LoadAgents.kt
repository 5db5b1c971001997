/*
 * Returns the unmapped response of a default-option request to the agents endpoint.
 */
package com.jalbedor.app.data

internal fun ApiClient.loadAgents(): Any? =
    request("/api/v2/agents")
