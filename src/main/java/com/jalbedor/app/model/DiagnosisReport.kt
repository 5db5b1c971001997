/*
 * Holds one diagnosis result. Every field defaults to an empty string, an empty list or zero, so a
 * report built from partial data has no nulls.
 */
package com.jalbedor.app.model

data class DiagnosisReport(
    val id: String = "",
    val generatedAt: String = "",
    val mainPlanId: String = "",
    val problemHeadline: String = "",
    val confidenceScore: Double = 0.0,
    val summary: String = "",
    val rootCauses: List<String> = emptyList(),
    val findings: List<DiagnosisFinding> = emptyList(),
    val recommendedActions: List<String> = emptyList()
)
