/*
 * Toggles one material in the picker's working selection, a map from material id to tag.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.OfficialMaterial

internal class MaterialToggleAction(
    private val selected: Boolean,
    private val material: OfficialMaterial,
    private val tag: String,
    private val working: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        // The selected flag is fixed at construction, so the action removes or adds by that flag
        // rather than by the map's current contents; adding an id already present replaces its
        // tag.
        working.value =
            if (selected) {
                working.value - material.id
            } else {
                working.value + (material.id to tag)
            }
    }
}
