/*
 * Enumerates the cover screens that can be opened; the edit variants carry the id of the agent or
 * strategy being edited.
 */
package com.jalbedor.app.ui

internal sealed class Cover {
    data object CreateAgent : Cover()
    data class EditAgent(val id: String) : Cover()
    data object CreateStrategy : Cover()
    data class EditStrategy(val id: String) : Cover()
    data object Messages : Cover()
    data object Logs : Cover()
}
