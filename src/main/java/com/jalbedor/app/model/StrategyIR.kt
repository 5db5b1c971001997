/*
 * Holds a strategy as a name, version, description, rules and numeric parameters.
 */
package com.jalbedor.app.model

data class StrategyIR(
    val name: String = "",
    val version: String = "1.0",
    val description: String = "",
    val rules: List<StrategyRule> = emptyList(),
    val parameters: Map<String, Double> = emptyMap()
)
