/*
 * Shows a refresh button above the given content that calls onRefresh and then stays in its
 * loading state for a short time.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HgPull(onRefresh: () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    Column {
        // onRefresh runs synchronously inside the coroutine, so loading lasts for its run time
        // plus 800 ms, not until any work it starts finishes.
        HgButton("刷新", loading = refreshing, onClick = { scope.launch { refreshing = true; onRefresh(); delay(800); refreshing = false } }, kind = HgButtonKind.ghost)
        content()
    }
}
