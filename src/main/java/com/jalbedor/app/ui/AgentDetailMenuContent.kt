package com.jalbedor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalbedor.app.model.Agent
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope

/**
 * All four items share the same busy and menu state objects, so every action reads and writes the
 * same flags.
 */
internal class AgentDetailMenuContent(
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val menu: MutableState<Boolean>,
    private val store: AppStore,
    private val agent: Agent,
    private val confirmStop: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { menuText3() },
            onClick = AgentDetailMenuAction1(scope, busy, menu, store, agent),
        )
        DropdownMenuItem(
            text = { menuText4() },
            onClick = AgentDetailMenuAction2(scope, busy, menu, store, agent),
        )
        DropdownMenuItem(
            text = { menuText5() },
            onClick = AgentDetailMenuAction3(scope, busy, menu, store, agent),
        )
        // Stop is the only item that does not act directly: it opens a confirmation, and the
        // handler is remembered so recomposition keeps the same instance.
        DropdownMenuItem(text = { menuText6() }, onClick = remember { OpenStopConfirm(menu, confirmStop) })
    }
}
