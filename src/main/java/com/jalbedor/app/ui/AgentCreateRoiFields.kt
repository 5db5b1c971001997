/*
 * Lays out three labelled decimal inputs for target ROI, break-even line and daily budget cap,
 * separated by fixed spacers, with a warning notice at the end when the ROI number is below the
 * break-even number.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgTone

/**
 * Renders the target ROI, break-even and daily budget inputs. Each input writes its raw text into
 * its own state, and the remembered handlers keep one callback across recompositions.
 */
internal class AgentCreateRoiFields(
    private val roiValue: Double,
    private val breakValue: Double,
    private val targetRoi: MutableState<String>,
    private val breakEven: MutableState<String>,
    private val budget: MutableState<String>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
        HgLabel("目标 ROI")
        Spacer(Modifier.height(6.dp))
        // The handler is remembered without keys, so it stays bound to the state object passed on
        // the first composition.
        HgInput(targetRoi.value, remember { TargetRoiInput(targetRoi) }, "3.5", KeyboardType.Decimal)
        Spacer(Modifier.height(12.dp))
        HgLabel("保本线")
        Spacer(Modifier.height(6.dp))
        HgInput(breakEven.value, remember { BreakEvenInput(breakEven) }, "2.0", KeyboardType.Decimal)
        Spacer(Modifier.height(12.dp))
        HgLabel("日预算上限")
        Spacer(Modifier.height(6.dp))
        HgInput(budget.value, remember { BudgetInput(budget) }, "10000", KeyboardType.Decimal)
        // This compares the Double parameters, not the text states, so the warning follows
        // whatever numbers the caller parsed. For example, 1.8 against 2.0 shows it, while equal
        // values or a NaN show nothing.
        if (roiValue < breakValue) {
          Spacer(Modifier.height(8.dp))
          HgNotice("目标 ROI 需要不低于保本线。", HgTone.warning)
        }
  }
}
