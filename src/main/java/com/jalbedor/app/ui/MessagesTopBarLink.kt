/*
 * Row composable that renders an HgLink with a MarkAllReadAction built from the given store and
 * scope.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.MessagesTopBarLink(store: AppStore, scope: CoroutineScope) {
    HgLink("全部已读", MarkAllReadAction(store, scope))
}
