/*
 * Execution modes, each pairing a stored code with a display label.
 */
package com.jalbedor.app.model

enum class ExecutionMode(val raw: String, val label: String) {
    officialApi("official_api", "官方 API"),
    chromeExtension("chrome_extension", "Chrome 插件");

    companion object {
        fun from(raw: String): ExecutionMode {
            // Unmatched codes default to officialApi.
            return entries.firstOrNull { it.raw == raw } ?: officialApi
        }
    }
}
