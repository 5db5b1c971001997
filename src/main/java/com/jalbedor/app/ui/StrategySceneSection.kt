/*
 * Draws the scene and business-mode pickers: one select row per SceneType entry bound to scene,
 * then two fixed rows that set operation to one of two string codes. Click handlers come from
 * StrategySceneSelect and StrategyOperationMulti/Single, which all receive locked; when locked, a
 * notice is also shown under the title.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.model.SceneType

// 投放场景 / 经营方式。绑定 Agent 后锁定，选择不再生效。
@Composable
internal fun StrategySceneSection(
    locked: Boolean,
    scene: MutableState<SceneType>,
    operation: MutableState<String>,
) {
    HgSectionTitle("投放场景")
    if (locked) {
        Spacer(Modifier.height(6.dp))
        HgNotice("已有 Agent 绑定此策略，场景、经营方式和执行模式保持不变。", HgTone.info)
    }
    Spacer(Modifier.height(8.dp))
    // Rows follow SceneType's declaration order, and only the entry equal to scene.value is drawn
    // as selected.
    SceneType.entries.forEach { item ->
        HgSelectRow(
            item.shortLabel(),
            "",
            scene.value == item,
            StrategySceneSelect(locked, item, scene)
        )
        Spacer(Modifier.height(8.dp))
    }
    HgSectionTitle("经营方式", "提交给服务端的 businessMode")
    // Selection compares operation.value with the exact code string, so any other value leaves
    // both rows unselected.
    HgSelectRow(
        "多商品多链接",
        "",
        operation.value == "multi_product_multi_link",
        StrategyOperationMulti(locked, operation)
    )
    Spacer(Modifier.height(8.dp))
    HgSelectRow(
        "单商品多链接",
        "",
        operation.value == "single_product_multi_link",
        StrategyOperationSingle(locked, operation)
    )
}
