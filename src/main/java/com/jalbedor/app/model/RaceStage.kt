package com.jalbedor.app.model

/** 赛马：当前阶段与晋级状态 */
data class RaceStage(
    val currentStage: Int,
    val stageName: String,
    val passedVerification: Boolean,
    val evaluationSummary: String,
    val activeCandidateCount: Int,
    val promotedPlanCount: Int,
    val terminatedPlanCount: Int,
)
