/*
 * Draws one pill per gate of the given surface, labelled with the gate's label and value, with the
 * tone picked from that value.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.Composable
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.model.HgAgentSurface

internal class ControlSurfaceGatePills(
    private val surface: HgAgentSurface,
) {
    @Composable
    operator fun invoke() {
        // Gates whose id is "data" get no pill; all other gates keep their list order.
        surface.gates.filterNot { it.id == "data" }.forEach { gate ->
            HgPill("${gate.label} ${gate.value}", pillTone(gate.value))
        }
    }
}
