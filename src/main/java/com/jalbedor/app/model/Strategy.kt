/*
 * Holds one strategy record as an immutable value, with defaults for every field except id and
 * name, so a caller can build one from those two alone and change the rest through the generated
 * copy.
 */
package com.jalbedor.app.model

/**
 * Generated equality compares every field, including toolAllowlist and parameterValues by content;
 * hidden stays nullable, so null differs from false.
 */
data class Strategy(
    val id: String,
    val name: String,
    val description: String = "",
    val mode: StrategyMode = StrategyMode.humanAi,
    val source: StrategySource = StrategySource.platform,
    val scene: SceneType = SceneType.product,
    val businessMode: BusinessMode = BusinessMode.productFeed,
    val executionMode: ExecutionMode = ExecutionMode.officialApi,
    val platform: String = "qianchuan",
    val ownerId: String = "",
    val ownerName: String = "",
    val status: String = "published",
    val version: Int = 1,
    val usageCount: Int = 0,
    val goal: String? = null,
    val humanIdea: String? = null,
    val modelProvider: String? = null,
    val modelName: String? = null,
    val toolAllowlist: List<String> = emptyList(),
    val strategyIR: StrategyIR? = null,
    val parameterValues: Map<String, Double>? = null,
    val signature: String? = null,
    val updatedAt: String = "",
    val operationMode: String? = null,
    val hidden: Boolean? = null,
    val parameterJson: String? = null,
    val strategyIrJson: String? = null,
)
