/*
 * Refresh-button handler that triggers an immediate store refresh, then shows a confirmation
 * toast.
 */
package com.jalbedor.app.ui

import com.jalbedor.app.store.AppStore

internal class OverviewScreenRefreshToast(private val store: AppStore) : Function0<Unit> {
    override fun invoke() {
        store.refreshNow()
        store.showToast("数据已刷新")
    }
}
