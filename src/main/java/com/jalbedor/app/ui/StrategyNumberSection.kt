package com.jalbedor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The four amounts stay as raw typed text, unparsed here. Interval and failure threshold are ints.
 */
@Composable
internal fun StrategyNumberSection(
    ratioDelegate: MutableState<String>,
    minBudgetDelegate: MutableState<String>,
    toleranceDelegate: MutableState<String>,
    quotaDelegate: MutableState<String>,
    intervalDelegate: MutableIntState,
    failuresDelegate: MutableIntState,
) {
    NumberField(
        "预算增幅",
        ratioDelegate.value,
        remember { RatioChangeHandler(ratioDelegate) }
    )
    NumberField(
        "最小加预算",
        minBudgetDelegate.value,
        remember { MinBudgetChangeHandler(minBudgetDelegate) }
    )
    NumberField(
        "ROI 容忍",
        toleranceDelegate.value,
        remember { ToleranceChangeHandler(toleranceDelegate) }
    )
    NumberField(
        "追投配额",
        quotaDelegate.value,
        remember { QuotaChangeHandler(quotaDelegate) }
    )
    // The interval runs from 5 to 120 minutes in steps of 5.
    Stepper(
        "检查间隔",
        intervalDelegate.intValue,
        "分钟",
        5,
        120,
        5,
        remember { IntervalChangeHandler(intervalDelegate) }
    )
    // The failure threshold runs from 1 to 10 in steps of 1.
    Stepper(
        "连续失败退避阈值",
        failuresDelegate.intValue,
        "次",
        1,
        10,
        1,
        remember { FailuresChangeHandler(failuresDelegate) }
    )

}
