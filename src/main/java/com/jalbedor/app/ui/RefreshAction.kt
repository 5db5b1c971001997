package com.jalbedor.app.ui

import com.jalbedor.app.store.AppStore

/**
 * Adapts store.refreshNow into a no-argument callback for UI events.
 */
private class RefreshAction(
    private val store: AppStore,
) : () -> Unit {
    override fun invoke() { store.refreshNow() }
}
