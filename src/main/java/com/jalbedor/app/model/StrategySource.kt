/*
 * Strategy sources, each pairing a stored raw string with a display label.
 */
package com.jalbedor.app.model

enum class StrategySource(val raw: String, val label: String) {
    platform("platform", "官方预置"),
    `operator`("operator", "运营/投手"),
    merchant("merchant", "商家自建");

    companion object {
        /**
         * Any raw string matching no entry falls back to merchant.
         */
        fun from(raw: String) = entries.firstOrNull { it.raw == raw } ?: merchant
    }
}
