/*
 * Holds rationale text, named numeric parameters and an optional strategy IR.
 */
package com.jalbedor.app.model

data class SynthesizeResult(
    val rationale: String,
    val parameters: Map<String, Double>,
    val ir: StrategyIR?
)
