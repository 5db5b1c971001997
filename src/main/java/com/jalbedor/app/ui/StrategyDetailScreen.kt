package com.jalbedor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgInfoRow
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.plainSummary
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.design.tone
import com.jalbedor.app.store.AppStore

@Composable
fun StrategyDetailScreen(
    store: AppStore,
    strategyId: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
) {
    // When the strategy is missing, only a placeholder is shown.
    val strategy = store.strategy(strategyId)
    if (strategy == null) {
        HgScreen {
            HgTopBar(title = "策略", onBack = onBack)
            HgEmptyCard(
                title = "策略不存在",
                message = "它可能已被删除或下架。",
            )
        }
        return
    }

    val copyOpen = remember { mutableStateOf(false) }
    val copyName = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val bound = store.agents(boundTo = strategy.id)

    HgScreen {
        HgTopBar(title = strategy.name, onBack = onBack)

        HgScrollBody {
            HgCard {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    HgPill(strategy.mode.label, strategy.mode.tone())
                    HgPill(strategy.scene.shortLabel())
                    HgPill(strategy.source.label)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    strategy.description.ifEmpty { strategy.mode.plainSummary() },
                    color = Hg.color.textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(4.dp))
                HgInfoRow(
                    "版本",
                    "v${strategy.version} · " + when (strategy.status) {
                        "published" -> "已发布"
                        "draft" -> "草稿"
                        else -> strategy.status
                    },
                )
                Hairline()
                HgInfoRow("创建者", strategy.ownerName.ifEmpty { strategy.source.label })
                Hairline()
                HgInfoRow(
                    "经营方式",
                    when (strategy.operationMode) {
                        "single_product_multi_link" -> "单商品多链接"
                        "multi_product_multi_link" -> "多商品多链接"
                        else -> strategy.businessMode.label
                    },
                )
                Hairline()
                HgInfoRow("执行模式", strategy.executionMode.label)
                Hairline()
                HgInfoRow("使用次数", "${strategy.usageCount} 次")
                Hairline()
                HgInfoRow("最近更新", HgFmt.relative(strategy.updatedAt))
                strategy.signature?.let {
                    Hairline()
                    HgInfoRow("签名", it, mono = true)
                }
            }

            HgCard {
                HgSectionTitle("目标与思路")
                HgInfoRow("效果目标", strategy.goal ?: "未填写")
                Hairline()
                HgInfoRow("投放思路", strategy.humanIdea ?: "未填写")
                Hairline()
                HgInfoRow(
                    "AI 模型",
                    listOfNotNull(strategy.modelProvider, strategy.modelName).joinToString(" · ").ifEmpty { "未指定" },
                )
            }

            // Parameters come from the strategy itself, else from its IR.
            val parameters = strategy.parameterValues ?: strategy.strategyIR?.parameters.orEmpty()
            if (parameters.isNotEmpty()) {
                HgCard {
                    HgSectionTitle("参数")
                    parameters.forEach { (key, value) -> HgInfoRow(key, value.toString(), mono = true) }
                }
            }

            val rules = strategy.strategyIR?.rules.orEmpty()
            if (rules.isNotEmpty()) {
                HgCard {
                    HgSectionTitle("规则", "${rules.size} 条")
                    rules.forEachIndexed { i, rule ->
                        HgInfoRow(
                            rule.conditionDescription.ifEmpty { "${rule.metric} ${rule.operator} ${rule.threshold}" },
                            rule.action,
                        )
                        if (i < rules.lastIndex) Hairline()
                    }
                }
            }

            HgCard {
                HgSectionTitle("允许动作", "${strategy.toolAllowlist.size} 个")
                strategy.toolAllowlist.forEach { Text(it, color = Hg.color.textSecondary, fontSize = 13.sp) }
            }

            HgSectionTitle("绑定的 Agent", if (bound.isEmpty()) "还没有 Agent 绑定此策略" else "${bound.size} 个 Agent")
            if (bound.isNotEmpty()) {
                HgCard {
                    bound.forEachIndexed { i, agent ->
                        HgInfoRow(agent.name, agent.status.label)
                        if (i < bound.lastIndex) Hairline()
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Hg.color.canvas)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HgButton(
                title = "复制",
                modifier = Modifier.weight(1f),
                kind = HgButtonKind.secondary,
                onClick = StrategyDetailOpenCopy(copyOpen),
            )
            Spacer(Modifier.padding(4.dp))
            HgButton(
                title = "编辑",
                modifier = Modifier.weight(1f),
                onClick = StrategyDetailEdit(onEdit, strategy),
            )
        }
    }

    if (copyOpen.value) {
        AlertDialog(
            onDismissRequest = StrategyDetailCloseCopy(copyOpen),
            title = { Text("复制策略") },
            text = {
                HgInput(copyName.value, StrategyDetailCopyNameChange(copyName), strategy.name + " 副本", singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = StrategyDetailCopyAction(scope, copyOpen, store, strategy, copyName)) { Text("复制") }
            },
            dismissButton = {
                TextButton(onClick = StrategyDetailCloseCopy(copyOpen)) { Text("取消") }
            },
        )
    }
}
