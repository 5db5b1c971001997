/*
 * Holds a rule's metric, operator string, numeric threshold, action and description text.
 */
package com.jalbedor.app.model

data class StrategyRule(
    val id: String,
    val conditionDescription: String,
    val metric: String,
    val operator: String,
    val threshold: Double,
    val action: String
)
