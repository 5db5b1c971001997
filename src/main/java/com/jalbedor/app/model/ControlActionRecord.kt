package com.jalbedor.app.model

/**
 * 操作记录。
 */
data class ControlActionRecord(
    val id: String,
    val timestamp: String = "",
    val toolName: String = "",
    val targetType: String = "",
    val targetId: String = "",
    val actionDescription: String = "",
    val beforeValue: String? = null,
    val afterValue: String? = null,
    val status: String = "executed",
    val reason: String = ""
)
