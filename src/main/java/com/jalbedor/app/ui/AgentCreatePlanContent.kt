/*
 * Renders a plan picker limited to plans whose scene equals the current scene state, showing a
 * loading line while loadingPlans is true, a warning when nothing matches, and otherwise one
 * selectable row per match. Picking a plan stores its id in planId and, when the caller passed no
 * positive budget, pre-fills the budget text from that plan. All state is owned by the caller.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.model.OfficialPlanOption
import com.jalbedor.app.model.SceneType

internal class AgentCreatePlanContent(
    private val plans: MutableState<List<OfficialPlanOption>>,
    private val scene: MutableState<SceneType>,
    private val loadingPlans: MutableState<Boolean>,
    private val budgetValue: Double,
    private val planId: MutableState<String>,
    private val budget: MutableState<String>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        HgSectionTitle("${'投'}${'放'}${'对'}${'象'}", "${'选'}${'择'}${'由'} Agent ${'接'}${'管'}${'调'}${'控'}${'的'}${'主'}${'计'}${'划'}")
        Spacer(Modifier.height(8.dp))
        val matching = plans.value.filter { it.scene == scene.value }
        when {
            // Loading is checked before emptiness, so the warning never shows while loadingPlans
            // is true.
            loadingPlans.value -> Text("${'正'}${'在'}${'读'}${'取'}${'主'}${'计'}${'划'}…", color = Hg.color.textTertiary, fontSize = 13.sp)
            matching.isEmpty() -> HgNotice(
                "${'当'}${'前'}${'场'}${'景'}${'下'}${'没'}${'有'}${'检'}${'测'}${'到'}${'全'}${'域'}/${'乘'}${'方'}${'主'}${'计'}${'划'}${'，'}${'请'}${'先'}${'在'}${'千'}${'川'}${'投'}${'放'}${'管'}${'理'}${'页'}${'创'}${'建'}${'。'}",
                tone = HgTone.warning,
            )
            else -> matching.forEach { plan ->
                HgSelectRow(
                    title = plan.name,
                    subtitle = if (plan.dailyBudget > 0) "${'日'}${'预'}${'算'} ¥${HgFmt.moneyCompact(plan.dailyBudget)} · ${'目'}${'标'} ROI ${HgFmt.roi(plan.targetRoi ?: 0.0)}" else plan.status,
                    selected = planId.value == plan.id,
                    onClick = {
                        planId.value = plan.id
                        if (budgetValue <= 0.0 && plan.dailyBudget > 0) {
                            budget.value = plan.dailyBudget.toString()
                        }
                    },
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
