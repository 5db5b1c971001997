/*
 * Holds the editable settings of a strategy as one mutable record. Every field has a default, so a
 * no-argument instance is already a complete starting draft.
 */
package com.jalbedor.app.model

/**
 * Fields are vars so a draft can be edited in place. The parsed strategyIR sits beside the raw
 * strategyIrJson, and parameterValues sits beside parameterJson. Nothing here keeps either pair in
 * step.
 */
data class StrategyDraft(
    var name: String = "",
    var description: String = "",
    var mode: StrategyMode = StrategyMode.humanAi,
    var scene: SceneType = SceneType.product,
    var businessMode: BusinessMode = BusinessMode.productFeed,
    var executionMode: ExecutionMode = ExecutionMode.officialApi,
    var platform: String = "qianchuan",
    var goal: String = "",
    var humanIdea: String = "",
    var modelProvider: String = "deepseek",
    var modelName: String = "deepseek-chat",
    var toolAllowlist: List<String> = listOf(
        "qianchuan.plan.budget.update",
        "qianchuan.plan.roi.update",
        "qianchuan.plan.status.pause",
        "qianchuan.plan.status.resume"
    ),
    var parameterValues: Map<String, Double> = mapOf(
        "budgetIncrementRatio" to 0.2,
        "minBudgetIncrement" to 500.0,
        "roiTolerance" to 0.1,
        "chaseBudgetQuota" to 5.0
    ),
    var strategyIR: StrategyIR? = null,
    var operationMode: String = "multi_product_multi_link",
    var parameterJson: String? = null,
    var strategyIrJson: String? = null,
    var checkIntervalMinutes: Int = 15,
    var maxConsecutiveFailures: Int = 3
)
