/*
 * Click handler that opens the agents list with the AgentsFilter.all filter.
 */
package com.jalbedor.app.ui

internal class OverviewScreenAllAgentsClick(private val onOpenAgents: (AgentsFilter) -> Unit) : Function0<Unit> {
    override fun invoke() {
        onOpenAgents(AgentsFilter.all)
    }
}
