/*
 * Renders the time-slot part of a form and keeps three shared states in step: timeTouched,
 * clearTime and the slots list. The preset chips rewrite all three at once, each starting again
 * from standardSlots(), while each slot row flips one slot's peak flag and marks the section
 * touched. Which chip is highlighted is derived from the two flags alone, not stored. existing
 * only changes the outcome of the 全天 preset.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.model.Agent

internal class TimeSlotSection(
    private val timeTouched: MutableState<Boolean>,
    private val slots: MutableState<List<TimeSlot>>,
    private val clearTime: MutableState<Boolean>,
    private val existing: Agent?
) {
    @Composable
    operator fun invoke() {
        // The subtitle counts slots and peak slots only once timeTouched is set; while untouched
        // it shows the fixed default text.
        HgSectionTitle("投放时段", if (!timeTouched.value) "默认 8 段 · 未改动则不下发" else "${slots.value.size} 个时段 · 高峰 ${slots.value.count { it.peak }}")
        Spacer(Modifier.height(8.dp))
        // The highlight comes from the flags: untouched gives 默认, clearTime gives 全天, anything
        // else 标准, so after picking 平峰 the 标准 chip is lit.
        HgChips(
            items = listOf("默认" to "默认", "标准" to "标准", "全天" to "全天", "平峰" to "平峰"),
            selected = if (!timeTouched.value) "默认" else if (clearTime.value) "全天" else "标准",
            onSelect = { id ->
                when (id) {
                    "全天" -> {
                        // Clearing the time slots only applies when editing an existing agent
                        clearTime.value = existing != null
                        // With no existing agent both flags end false, so 全天 then acts exactly
                        // like 默认.
                        timeTouched.value = existing != null
                        slots.value = standardSlots()
                    }
                    "平峰" -> {
                        timeTouched.value = true
                        clearTime.value = false
                        // Every slot becomes off-peak with grab off.
                        slots.value = standardSlots().map { it.copy(peak = false, grab = false) }
                    }
                    "默认" -> {
                        timeTouched.value = false
                        clearTime.value = false
                        slots.value = standardSlots()
                    }
                    else -> {
                        timeTouched.value = true
                        clearTime.value = false
                        slots.value = standardSlots()
                    }
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        // remember(index) keeps one lambda per row, but it reads slots.value at click time, so
        // each toggle sees the latest list.
        slots.value.forEachIndexed { index, slot ->
            HgSelectRow(
                title = "%02d–%02d".format(slot.start, slot.end),
                subtitle = if (slot.peak) "高峰" else "平峰",
                selected = slot.peak,
                onClick = remember(index) {
                    {
                        // Any manual toggle marks the section touched and cancels a pending 全天
                        // clear.
                        timeTouched.value = true
                        clearTime.value = false
                        // item.peak is the old value, so grab is true only when a slot
                        // starting at 0 becomes peak.
                        slots.value = slots.value.mapIndexed { i, item ->
                            if (i != index) item else item.copy(peak = !item.peak, grab = item.start == 0 && !item.peak)
                        }
                    }
                }
            )
            Spacer(Modifier.height(6.dp))
        }
        Text(
            "点击时段在高峰和平峰之间切换。未改动时创建不会下发时段。",
            color = Hg.color.textTertiary,
            fontSize = 12.sp
        )
    }
}
