/*
 * Renders a stateless Compose section that stores nothing itself: the chase map of material id to
 * tag decides which branch shows, and every pick or toggle goes back through callbacks. It emits
 * sibling elements with no container of its own, so the caller's layout decides how they stack.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.model.OfficialMaterial

/** 素材追投区：未选素材时显示赛马/爆款两个开关，否则逐条列出所选素材及其标签。 */
@Composable
internal fun ChaseMaterialSection(
chase: Map<String, String>,
onPicking: (Boolean) -> Unit,
race: Boolean,
onRace: (Boolean) -> Unit,
viral: Boolean,
onViral: (Boolean) -> Unit,
materials: List<OfficialMaterial>
) {
    Row {
        Column(Modifier.weight(1f)) {
            HgSectionTitle("素材追投", "可选 · 已选 ${chase.size} 条素材")
        }
        // Both labels open the picker the same way; only the wording changes once something is
        // chosen.
        HgLink(if (chase.isEmpty()) "选择" else "重选") { onPicking(true) }
    }
    if (chase.isEmpty()) {
        Text(
            "按素材数据指定放量、测试或追赶。未选择时只提交下面两个开关。",
            color = Hg.color.textSecondary,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(8.dp))
        // Sends the negated current flag up; the row only flips after the parent feeds the new
        // value back in.
        HgSelectRow("赛马测试", if (race) "已开启" else "已关闭", race) { onRace(!race) }
        Spacer(Modifier.height(8.dp))
        HgSelectRow("爆款放量", if (viral) "已开启" else "已关闭", viral) { onViral(!viral) }
    } else {
        chase.forEach { (id, tag) ->
            val m = materials.firstOrNull { it.id == id }
            Row(Modifier.padding(vertical = 6.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(m?.title ?: id, color = Hg.color.textPrimary, fontSize = 13.sp, maxLines = 1)
                    Text(
                        "ROI ${HgFmt.roi(m?.payRoi ?: 0.0)} · 消耗 ¥${HgFmt.moneyCompact(m?.spend ?: 0.0)}",
                        color = Hg.color.textTertiary,
                        fontSize = 12.sp
                    )
                }
                HgPill(tag, HgTone.accent)
            }
        }
    }
}
