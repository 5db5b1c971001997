/*
 * Lists the four strategy tabs in declaration order, each with its label.
 */
package com.jalbedor.app.ui

internal enum class StrategyTab(val label: String) { available("可用"), inUse("使用中"), market("策略市场"), mine("我的策略") }
