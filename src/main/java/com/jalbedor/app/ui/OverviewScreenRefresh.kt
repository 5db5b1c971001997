/*
 * Asks the store to refresh immediately, without showing a toast.
 */
package com.jalbedor.app.ui

import com.jalbedor.app.store.AppStore

internal class OverviewScreenRefresh(private val store: AppStore) : Function0<Unit> {
    override fun invoke() {
        store.refreshNow()
    }
}
