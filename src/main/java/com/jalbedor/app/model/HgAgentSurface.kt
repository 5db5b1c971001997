/*
 * Bundles the display state as headline and tone strings, several card lists and one weekly board.
 * No field has a default, so the shared empty value below supplies a complete starting instance.
 */
package com.jalbedor.app.model

data class HgAgentSurface(
    val headline: String,
    val weekday: String,
    val currentSlot: String,
    val liveTitle: String,
    val liveBody: String,
    val liveTone: String,
    val footnote: String,
    val slots: List<HgSlotCard>,
    val clocks: List<HgClockRow>,
    val materials: List<HgMaterialClockCard>,
    val gates: List<HgLabeledValue>,
    val notes: List<HgLabeledValue>,
    val weekly: HgWeeklyBoard,
    val combinations: List<HgChaseCard>,
    val journals: List<HgJournalCard>,
    val intervals: List<HgIntervalCard>
) {
    companion object {
        /**
         * Placeholder state before anything is written. Only the headline carries text, and the
         * weekly board reuses its own empty value so that no nested field is null.
         */
        val empty = HgAgentSurface(
            headline = "等待观察写入控制状态",
            weekday = "",
            currentSlot = "",
            liveTitle = "",
            liveBody = "",
            liveTone = "",
            footnote = "",
            slots = emptyList(),
            clocks = emptyList(),
            materials = emptyList(),
            gates = emptyList(),
            notes = emptyList(),
            weekly = HgWeeklyBoard.empty,
            combinations = emptyList(),
            journals = emptyList(),
            intervals = emptyList()
        )
    }
}
