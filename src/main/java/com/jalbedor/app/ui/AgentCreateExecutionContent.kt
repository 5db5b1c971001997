/*
 * Renders one selectable row per ExecutionMode entry under a section title, writing the tapped
 * mode into the caller-owned execution state; the row whose mode equals that state is marked
 * selected.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalbedor.app.model.ExecutionMode

internal class AgentCreateExecutionContent(
    private val execution: MutableState<ExecutionMode>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        HgSectionTitle(
            "${'执'}${'行'}${'方'}${'式'}",
            "${'官'}${'方'} API ${'不'}${'依'}${'赖'}${'浏'}${'览'}${'器'}${'页'}${'面'}",
        )
        Spacer(Modifier.height(8.dp))
        ExecutionMode.entries.forEach { mode ->
            HgSelectRow(
                title = mode.label,
                subtitle = if (mode == ExecutionMode.officialApi) "${'云'}${'端'}${'常'}${'驻'}${'执'}${'行'}${'，'}${'无'}${'需'}${'保'}${'持'}${'网'}${'页'}${'开'}${'启'}" else "${'通'}${'过'}${'本'}${'机'} Chrome ${'实'}${'例'}${'驱'}${'动'}${'页'}${'面'}",
                selected = execution.value == mode,
                onClick = { execution.value = mode },
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
