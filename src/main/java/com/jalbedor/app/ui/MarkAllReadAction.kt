/*
 * Callback that launches store.markAllEventsRead in the supplied scope.
 */
package com.jalbedor.app.ui

import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkAllReadAction(private val store: AppStore, private val scope: CoroutineScope) : Function0<Unit> {
    override fun invoke() {
        // No coroutine is launched unless unreadCount is above zero.
        if (store.unreadCount > 0) scope.launch { store.markAllEventsRead() }
    }
}
