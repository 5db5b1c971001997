/*
 * Lists one selectable row per SceneType entry, in declaration order, with a separate subtitle for
 * live. Clicking a row sets the scene and empties the plan id through SceneSelectAction.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.model.SceneType

internal class SceneSelectSection(
    private val scene: MutableState<SceneType>,
    private val planId: MutableState<String>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
        HgSectionTitle("投放场景", "决定可用的主计划类型与动作白名单")
        Spacer(Modifier.height(8.dp))
        // remember is called inside the loop, so each row keeps its own handler by call position.
        // Keying it on item rebuilds the handler if a different entry lands at that position.
        SceneType.entries.forEach { item ->
          Spacer(Modifier.height(8.dp))
          HgSelectRow(
            title = item.shortLabel(),
            subtitle = if (item == SceneType.live) "直播间全域/乘方主计划" else "商品全域/乘方主计划",
            selected = scene.value == item,
            onClick = remember(item) { SceneSelectAction(item, scene, planId) },
          )
        }
  }
}
