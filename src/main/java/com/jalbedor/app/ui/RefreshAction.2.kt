package com.jalbedor.app.ui

import com.jalbedor.app.store.AppStore

internal class RefreshAction(private val store: AppStore) : Function0<Unit> {
    override fun invoke() {
        // Runs on the caller with no scope, since refreshNow isn't a suspend function.
        store.refreshNow()
    }
}
