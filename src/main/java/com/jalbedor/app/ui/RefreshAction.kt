/*
 * Triggers the store's immediate refresh each time it is invoked.
 */
package com.jalbedor.app.ui

import com.jalbedor.app.store.AppStore

internal class RefreshAction(
    private val store: AppStore,
) : () -> Unit {
    override fun invoke() { store.refreshNow() }
}
