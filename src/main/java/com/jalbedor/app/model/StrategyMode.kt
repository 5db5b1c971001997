/*
 * Strategy modes, each pairing a stored raw string with a display label.
 */
package com.jalbedor.app.model

enum class StrategyMode(val raw: String, val label: String) {
    manual("manual", "纯人工"),
    humanAi("human_ai", "人机协同"),
    aiAutonomous("ai_autonomous", "纯 AI");

    companion object {
        /**
         * Any raw string matching no entry exactly yields manual.
         */
        fun from(raw: String) = entries.firstOrNull { it.raw == raw } ?: manual
    }
}
