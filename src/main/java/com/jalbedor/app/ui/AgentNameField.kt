/*
 * Shows the labelled agent name input with an example placeholder. The remembered AgentNameChange
 * handler writes every edit back into the same state the input reads, so the field reflects each
 * keystroke.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.HgInput

internal class AgentNameField(
    private val name: MutableState<String>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
        HgLabel("Agent 名称")
        Spacer(Modifier.height(6.dp))
        HgInput(name.value, remember { AgentNameChange(name) }, placeholder = "例如：双十一直播间稳投")
  }
}
