/*
 * Builds and checks the strategyParameters object that ApiClient sends with an agent. make starts
 * from the draft's existing parameters, merges a chase section over them and optionally sets a
 * time plan. validateMaterials checks the manual material selection before any request is made.
 * The selection maps a material id to a kind, and each kind has an English and a Chinese spelling.
 * chaseObject groups the ids by kind, and registerChaseGroup writes one combination and one
 * initial state for each non-empty group. chaseFlags reads the two chase switches back and
 * defaults them to true.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.AgentDraft
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object HgAgentParameters {

    fun make(draft: AgentDraft): JSONObject {
        // The existing parameters are mutated and returned, so keys other than chase and timePlan
        // pass through unchanged.
        val parameters = Jsons.obj(draft.existingStrategyParameters) ?: JSONObject()
        val currentChase = parameters.optJSONObject("chase") ?: JSONObject()
        val selections = draft.chaseMaterials ?: emptyMap()
        // Selected materials overwrite the matching keys of the existing chase settings
        val mergedChase = JSONObject(currentChase.toString()).apply {
            if (selections.isEmpty()) {
                put("raceEnabled", draft.raceEnabled)
                put("viralScaleEnabled", draft.viralScaleEnabled)
            } else {
                val selectionChase = chaseObject(draft)
                selectionChase.keys().forEach { key -> put(key, selectionChase[key]) }
            }
        }
        parameters.put("chase", mergedChase)
        // With includeTimePlan off the existing timePlan is left as is; with it on, empty or
        // unreadable slots store an explicit JSON null.
        if (draft.includeTimePlan) {
            val slots = Jsons.arr(draft.timePlanSlotsJson)
            parameters.put(
                "timePlan",
                if (slots == null || slots.length() == 0) JSONObject.NULL else JSONObject().put("slots", slots)
            )
        }
        return parameters
    }

    fun validateMaterials(selection: Map<String, String>): String? {
        if (selection.isEmpty()) return null
        val grouped = mutableMapOf<String, MutableList<String>>()
        // Entries with an unknown kind are skipped and never checked.
        selection.forEach { (rawId, rawKind) ->
            val kind = when (rawKind) {
                "viral_scale", "放量" -> "viral_scale"
                "race_test", "测试" -> "race_test"
                "pace_fill", "追赶" -> "pace_fill"
                else -> return@forEach
            }
            val id = rawId.trim()
            // Ids are trimmed and must be six or more digits.
            if (!idPattern.matches(id) || id == "-1" || id == "-2") {
                return "素材 ID $id 无效，请重新加载主计划素材"
            }
            grouped.getOrPut(kind) { mutableListOf() }.add(id)
        }
        // Counts are of distinct trimmed ids, and only kinds that appear are checked: viral_scale
        // needs exactly 3, race_test and pace_fill exactly 20. For example 3 viral and 19 race ids
        // fail on race_test with the count 19.
        grouped.forEach { (kind, ids) ->
            val count = ids.toSet().size
            val expected = if (kind == "viral_scale") 3 else 20
            if (count != expected) {
                if (kind == "viral_scale") {
                    return "素材放量需选择 3 个高潜素材，当前已选 $count 个"
                }
                val label = if (kind == "race_test") "素材测试" else "消耗追赶"
                return "${label}需选择 20 个素材，当前已选 $count 个"
            }
        }
        return null
    }

    /**
     * Ids go into insertion-ordered sets, so an id repeated after trimming counts once and the
     * order of the selection is kept.
     */
    private fun chaseObject(draft: AgentDraft): JSONObject {
        val viral = linkedSetOf<String>()
        val race = linkedSetOf<String>()
        val pace = linkedSetOf<String>()
        draft.chaseMaterials.orEmpty().forEach { (rawId, rawKind) ->
            val id = rawId.trim()
            when (rawKind) {
                "viral_scale", "放量" -> viral.add(id)
                "race_test", "测试" -> race.add(id)
                "pace_fill", "追赶" -> pace.add(id)
            }
        }
        // A selection made only of unknown kinds reduces to the two flags.
        if (viral.isEmpty() && race.isEmpty() && pace.isEmpty()) {
            return JSONObject()
                .put("raceEnabled", draft.raceEnabled)
                .put("viralScaleEnabled", draft.viralScaleEnabled)
        }

        val combinations = JSONObject()
        val states = JSONObject()
        if (viral.isNotEmpty()) {
            registerChaseGroup(combinations, states, "manual_viral_scale", "viral_scale", viral)
        }
        if (race.isNotEmpty()) {
            registerChaseGroup(combinations, states, "manual_race_test", "race_test", race)
        }
        if (pace.isNotEmpty()) {
            registerChaseGroup(combinations, states, "manual_pace_fill", "pace_fill", pace)
        }

        // The union keeps viral, race, pace order and lists an id chosen for two kinds once.
        val all = (viral + race + pace).distinct()
        // Full groups win first: with 2 viral and 20 race ids the intent is race_test; with 2
        // viral, 5 race and no pace ids it is viral_scale.
        val createIntent = when {
            viral.size >= 3 -> "viral_scale"
            race.size >= 20 -> "race_test"
            pace.isNotEmpty() -> "pace_fill"
            viral.isNotEmpty() -> "viral_scale"
            else -> "race_test"
        }
        // A group that is present switches its flag on; otherwise the draft's flag is kept;
        // multiCombinationEnabled is true only when two or more groups exist.
        return JSONObject()
            .put("materialSelectionMode", "manual_only")
            .put("selectionMethod", "manual_only")
            .put("manualMaterialIds", all.joinToString(","))
            .put("manualViralMaterialIds", viral.joinToString(","))
            .put("manualRaceMaterialIds", race.joinToString(","))
            .put("manualPaceMaterialIds", pace.joinToString(","))
            .put("createIntent", createIntent)
            .put("scaleMode", if (viral.isNotEmpty()) "potential" else if (race.isNotEmpty()) "test" else "pace_fill")
            .put("allowSingleMaterialScale", viral.isNotEmpty())
            .put("viralScaleEnabled", viral.isNotEmpty() || draft.viralScaleEnabled)
            .put("raceEnabled", race.isNotEmpty() || draft.raceEnabled)
            .put("paceFillEnabled", pace.isNotEmpty())
            .put("baseActiveLimit", 3)
            .put("allowMultiStrategyParallel", true)
            .put("multiCombinationEnabled", combinations.length() > 1)
            .put("chaseCombinations", combinations)
            .put("chaseCombinationStates", states)
            .put("manualSelectionWindowDays", 7)
            .put("manualSelectionPlanId", draft.targetId)
            .put("manualSelectionConfiguredAt", Instant.now().toString())
    }

    /**
     * The same id array goes into both the combination and its state; counters start at 0 and the
     * effective limit equals the base limit of 3.
     */
    private fun registerChaseGroup(
        combinations: JSONObject,
        states: JSONObject,
        key: String,
        strategy: String,
        ids: MutableSet<String>
    ) {
        val materialIds = JSONArray()
        ids.forEach { materialIds.put(it) }
        combinations.put(
            key,
            JSONObject()
                .put("key", key)
                .put("enabled", true)
                .put("strategy", strategy)
                .put("mode", "manual")
                .put("baseLimit", 3)
                .put("manualMaterialIds", materialIds)
        )
        states.put(
            key,
            JSONObject()
                .put("key", key)
                .put("strategy", strategy)
                .put("mode", "manual")
                .put("status", "active")
                .put("baseLimit", 3)
                .put("eliminatedCount", 0)
                .put("succeededCount", 0)
                .put("effectiveLimit", 3)
                .put("activePlanIds", JSONArray())
                .put("eliminatedPlanIds", JSONArray())
                .put("succeededPlanIds", JSONArray())
                .put("baseMaterialIds", materialIds)
        )
    }

    /**
     * Returns race first, then viral scale; a missing chase object or a non-boolean value reads as
     * true.
     */
    fun chaseFlags(json: Any?): Pair<Boolean, Boolean> {
        val chase = Jsons.obj(json)?.optJSONObject("chase") ?: return true to true
        return (Jsons.bool(chase.opt("raceEnabled")) ?: true) to
            (Jsons.bool(chase.opt("viralScaleEnabled")) ?: true)
    }

    private val idPattern = Regex("^\\d{6,}$")
}
