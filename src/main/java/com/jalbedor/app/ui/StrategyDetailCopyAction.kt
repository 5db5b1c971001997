/*
 * Callback that clears copyOpen, then copies the strategy in a coroutine on the given scope and
 * reports the outcome as a store toast.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.Strategy
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StrategyDetailCopyAction(
    private val scope: CoroutineScope,
    private val copyOpen: MutableState<Boolean>,
    private val store: AppStore,
    private val strategy: Strategy,
    private val copyName: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The flag is cleared before launching, so the UI closes at once instead of waiting for
        // the copy.
        copyOpen.value = false
        scope.launch {
            // A blank copy name falls back to the original name with a "副本" suffix
            val result = store.copyStrategy(
                strategy,
                copyName.value.ifBlank { strategy.name + " 副本" }
            )
            // On failure, the toast shows the result's own message.
            store.showToast(if (result.ok) "策略已复制" else result.message)
        }
    }
}
