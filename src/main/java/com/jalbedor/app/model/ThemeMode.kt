/*
 * Theme choices, each carrying only a display label and no raw string.
 */
package com.jalbedor.app.model

enum class ThemeMode(val label: String) { light("亮色"), dark("暗色"), classic("经典") }
