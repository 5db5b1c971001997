package com.jalbedor.app.model

/** 一条诊断发现——某个具体指标的诊断结论，含"好不好"和"差在哪里" */
data class DiagnosisFinding(
    val id: String,
    val category: String,
    val title: String,
    val metricKey: String,
    /** 当前值 */
    val currentValue: Double,
    /** 基准值 */
    val benchmarkValue: Double,
    val severity: String,
    val description: String
)
