/*
 * Holds a mutable set of agent settings whose fields all start with defaults, so a draft can be
 * created empty and filled in field by field.
 */
package com.jalbedor.app.model

/**
 * Every field is a var, so a caller can change the draft in place. The defaults start a draft with
 * targetRoi 3.5 above breakEvenRoi 2.0 and a budgetLimit of 10000.0. browserInstanceId defaults to
 * "official_api", alongside executionMode officialApi. chaseMaterials, timePlanSlotsJson and
 * existingStrategyParameters stay null until set.
 */
data class AgentDraft(
    var name: String = "",
    var platform: String = "qianchuan",
    var scene: SceneType = SceneType.product,
    var businessMode: BusinessMode = BusinessMode.productFeed,
    var executionMode: ExecutionMode = ExecutionMode.officialApi,
    var strategyId: String = "",
    var strategyVersion: String = "1.0",
    var strategyName: String = "",
    var browserInstanceId: String = "official_api",
    var shopId: String = "",
    var adAccountId: String = "",
    var targetId: String = "",
    var targetRoi: Double = 3.5,
    var breakEvenRoi: Double = 2.0,
    var budgetLimit: Double = 10000.0,
    var chaseMaterials: Map<String, String>? = null,
    var operationMode: String = "multi_product_multi_link",
    var raceEnabled: Boolean = true,
    var viralScaleEnabled: Boolean = true,
    var includeTimePlan: Boolean = false,
    var timePlanSlotsJson: String? = null,
    var existingStrategyParameters: String? = null,
)
