package com.jalbedor.app.design

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Palette provided to the composition; [HgPalette.classic] when none is provided.
 */
val LocalHgPalette = staticCompositionLocalOf { HgPalette.classic }

// Builds a Color from a 0xRRGGBB value and an alpha.
fun rgb(hex: Long, alpha: Float = 1f): Color {
    // toInt keeps the low 32 bits, and the masks below read only the low 24. Any top byte in hex
    // is ignored, so alpha comes only from the parameter.
    val h = hex.toInt()
    // Each channel byte is scaled to 0..1. For example, 0x334766 gives red 0x33 = 51, and 51/255 =
    // 0.2.
    return Color(((h shr 16) and 0xFF) / 255f, ((h shr 8) and 0xFF) / 255f, (h and 0xFF) / 255f, alpha)
}
