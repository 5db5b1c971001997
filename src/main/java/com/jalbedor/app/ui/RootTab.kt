/*
 * Defines the five root tabs in declaration order, each with a raw string key, a display label and
 * a filled Material icon.
 */
package com.jalbedor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class RootTab(val raw: String, val label: String, val icon: ImageVector) {
    overview("overview", "概览", Icons.Filled.Home),
    agents("agents", "投放", Icons.Filled.Send),
    strategies("strategies", "策略", Icons.Filled.AutoFixHigh),
    /**
     * Declared in backticks; both the entry name and its raw key are data.
     */
    `data`("data", "数据", Icons.Filled.BarChart),
    profile("profile", "我的", Icons.Filled.Person),
}
