/*
 * Renders the scrollable body of the strategy center: a search box, a tab chip row, an optional
 * row of active mode and scene filter pills with a reset link, then either an empty-state card
 * worded for the current tab or one card per strategy. The search, tab, mode and scene state
 * holders belong to the caller, and this code only reads and writes them. The list is shown
 * exactly as passed in `visible`, with no filtering here.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.Strategy
import com.jalbedor.app.model.StrategyMode

@Composable
internal fun StrategyCenterContent(
  visible: List<Strategy>,
  inUse: Set<String>,
  searchState: MutableState<String>,
  tabState: MutableState<StrategyTab>,
  modeState: MutableState<StrategyMode?>,
  sceneState: MutableState<SceneType?>,
  onCreate: () -> Unit,
  onOpen: (String) -> Unit,
) {
  Column(
    modifier = Modifier
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp)
      .padding(bottom = 24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // 搜索
    HgInput(
      value = searchState.value,
      onValueChange = { searchState.value = it },
      placeholder = "搜索策略名称或思路",
    )

    Spacer(Modifier.height(12.dp))

    // 顶部 tab + 筛选
    HgChips(
      items = StrategyTab.entries.map { it to it.label },
      selected = tabState.value,
      onSelect = { tabState.value = it },
    )

    // The pill row and its 8dp spacer only appear when at least one of mode or scene is set.
    if (modeState.value != null || sceneState.value != null) {
      Spacer(Modifier.height(8.dp))
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        modeState.value?.let {
          HgPill(text = it.label, tone = HgTone.accent)
          // An empty Spacer padded 4dp on every side measures 8dp, so it leaves an 8dp gap between
          // the two pills.
          Spacer(Modifier.padding(4.dp))
        }
        sceneState.value?.let {
          HgPill(text = it.shortLabel(), tone = HgTone.accent)
        }
        // The weighted spacer takes the leftover width, which pushes the reset link to the row's
        // end.
        Spacer(Modifier.weight(1f))
        HgLink("重置", onClick = StrategyCenterScreenResetAction(modeState, sceneState))
      }
    }

    Spacer(Modifier.height(12.dp))

    // 列表
    if (visible.isEmpty()) {
      // On the market tab both actionTitle and onAction are null, so that empty card offers no
      // create button.
      HgEmptyCard(
        title = when (tabState.value) {
          StrategyTab.available -> "还没有可用策略"
          StrategyTab.inUse -> "还没有使用中的策略"
          StrategyTab.market -> "策略市场尚未同步"
          StrategyTab.mine -> "还没有自建策略"
        },
        message = when (tabState.value) {
          StrategyTab.available -> "订阅或创建策略后会显示在这里。"
          StrategyTab.inUse -> "启动或恢复投放 Agent 后，其绑定策略会显示在这里。"
          StrategyTab.market -> "连接云端后可浏览运营人员发布并通过审核的策略。"
          StrategyTab.mine -> "创建后会保存为当前商家的云端草稿，并同步到本机。"
        },
        actionTitle = if (tabState.value == StrategyTab.market) null else "创建策略",
        onAction = if (tabState.value == StrategyTab.market) null else onCreate,
      )
    } else {
      // A card is marked in use only when the strategy's id is in `inUse`.
      visible.forEach { strategy ->
        StrategyCard(
          strategy = strategy,
          inUse = inUse.contains(strategy.id),
          onOpen = StrategyCenterScreenOpenAction(onOpen, strategy),
        )
        // This spacer also follows the last card, so 8dp sits above the column's 24dp bottom
        // padding.
        Spacer(Modifier.height(8.dp))
      }
    }
  }
}
