package com.jalbedor.app.model

/**
 * 连接状态。
 */
data class ConnectionStatus(
    val cloud: String = "online",
    val gateway: String = "running",
    val nativeHost: String = "disconnected",
    val extensionStatus: String = "disconnected",
    val browser: String = "disconnected",
    val page: String = "unknown"
)
