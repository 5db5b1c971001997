/*
 * Lays out the numeric strategy settings: four text fields that store raw strings and two steppers
 * that store ints. Each control writes to its own hoisted holder through a small handler object.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun StrategyNumberSection(
    ratio: MutableState<String>,
    minBudget: MutableState<String>,
    tolerance: MutableState<String>,
    quota: MutableState<String>,
    interval: MutableIntState,
    failures: MutableIntState,
) {
    // Each handler is remembered with no keys, so it stays bound to the holder it captured at
    // first composition; a holder swapped in later would not receive edits.
    NumberField(
        "预算增幅",
        ratio.value,
        remember { RatioChangeHandler(ratio) }
    )
    NumberField(
        "最小加预算",
        minBudget.value,
        remember { MinBudgetChangeHandler(minBudget) }
    )
    NumberField(
        "ROI 容忍",
        tolerance.value,
        remember { ToleranceChangeHandler(tolerance) }
    )
    NumberField(
        "追投配额",
        quota.value,
        remember { QuotaChangeHandler(quota) }
    )
    // The steppers read the holders' current intValue on every recomposition and write changes
    // back through their handlers.
    Stepper(
        "检查间隔",
        interval.intValue,
        "分钟",
        5,
        120,
        5,
        remember { IntervalChangeHandler(interval) }
    )
    Stepper(
        "连续失败退避阈值",
        failures.intValue,
        "次",
        1,
        10,
        1,
        remember { FailuresChangeHandler(failures) }
    )

}
