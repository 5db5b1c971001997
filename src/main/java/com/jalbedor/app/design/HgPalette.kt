/*
 * Holds the color roles a themed UI reads (surfaces, text levels, borders, accent and status
 * tints) and three fixed sets of them. Each color comes from rgb, which splits a 0xRRGGBB Long
 * into channels divided by 255 and adds an alpha, so translucent roles such as separators and soft
 * tints blend over whatever lies beneath them. The of function maps a ThemeMode to one set.
 * Classic is also what LocalHgPalette supplies when no palette is provided.
 */
package com.jalbedor.app.design

import androidx.compose.ui.graphics.Color
import com.jalbedor.app.model.ThemeMode

/**
 * As a data class, equality compares all 24 colors. Two palettes with identical values are equal
 * even if they are separate instances.
 */
data class HgPalette(
    // surfaces
    val canvas: Color,
    val container: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,
    // typography
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textDisabled: Color,
    val textOnAccent: Color,
    // borders
    val separator: Color,
    val separatorStrong: Color,
    // accent
    val accent: Color,
    val accentPressed: Color,
    val accentSoft: Color,
    val accentText: Color,
    // status + soft tints
    val success: Color,
    val successSoft: Color,
    val warning: Color,
    val warningSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val info: Color,
    val infoSoft: Color,
) {
    /**
     * Each palette is a val created once with the companion. Every caller of of gets the same
     * shared instance, not a new one.
     */
    companion object {
        // Default palette of LocalHgPalette.
        val classic = HgPalette(
            canvas = rgb(0x101422),
            container = rgb(0x171E32),
            surface = rgb(0x161C2F),
            surfaceRaised = rgb(0x1A2239),
            surfaceSunken = rgb(0x525A6C, 0.14f),
            textPrimary = rgb(0xEDF2F8),
            textSecondary = rgb(0xA2ACB9),
            textTertiary = rgb(0x727A89),
            textDisabled = rgb(0x454D61),
            textOnAccent = rgb(0xF6F9FF),
            separator = rgb(0x525A6C, 0.18f),
            separatorStrong = rgb(0x525A6C, 0.34f),
            accent = rgb(0x334766),
            accentPressed = rgb(0x415A7E),
            accentSoft = rgb(0x52698D, 0.22f),
            accentText = rgb(0xB2BDCF),
            success = rgb(0x45CF9A),
            successSoft = rgb(0x45CF9A, 0.12f),
            warning = rgb(0xFFCD60),
            warningSoft = rgb(0xFFCD60, 0.12f),
            danger = rgb(0xFF7386),
            dangerSoft = rgb(0xFF7386, 0.12f),
            info = rgb(0x00ADFE),
            infoSoft = rgb(0x00ADFE, 0.12f),
        )

        /**
         * The sunken surface and separators use a dark gray at low alpha so they darken a light
         * background. For example, rgb(0x484B5E, 0.11f) gives roughly red 0.282, green 0.294, blue
         * 0.369 at 11% opacity. The success, danger and info soft tints reuse their strong color
         * at alpha 0.1.
         */
        val light = HgPalette(
            canvas = rgb(0xEEEDF3),
            container = rgb(0xF2F1F6),
            surface = rgb(0xFFFFFF),
            surfaceRaised = rgb(0xF8F7FB),
            surfaceSunken = rgb(0x484B5E, 0.06f),
            textPrimary = rgb(0x18141F),
            textSecondary = rgb(0x625E70),
            textTertiary = rgb(0x8C8899),
            textDisabled = rgb(0xB8B4C0),
            textOnAccent = rgb(0xFFFFFF),
            separator = rgb(0x484B5E, 0.11f),
            separatorStrong = rgb(0x484B5E, 0.2f),
            accent = rgb(0x425D86),
            accentPressed = rgb(0x354D76),
            accentSoft = rgb(0x425D86, 0.11f),
            accentText = rgb(0x375780),
            success = rgb(0x148657),
            successSoft = rgb(0x148657, 0.1f),
            warning = rgb(0x9A6800),
            warningSoft = rgb(0xBE8400, 0.1f),
            danger = rgb(0xD64B62),
            dangerSoft = rgb(0xD64B62, 0.1f),
            info = rgb(0x087DB4),
            infoSoft = rgb(0x087DB4, 0.1f),
        )

        /**
         * Here the sunken surface and separators are white at alpha 0.045 to 0.16, so they lighten
         * the near-black surfaces instead of darkening them.
         */
        val dark = HgPalette(
            canvas = rgb(0x08090B),
            container = rgb(0x0A0B0D),
            surface = rgb(0x121315),
            surfaceRaised = rgb(0x18191C),
            surfaceSunken = rgb(0xFFFFFF, 0.045f),
            textPrimary = rgb(0xF3F4F6),
            textSecondary = rgb(0xA7A9AF),
            textTertiary = rgb(0x74777E),
            textDisabled = rgb(0x4A4D53),
            textOnAccent = rgb(0xFBFCFF),
            separator = rgb(0xFFFFFF, 0.085f),
            separatorStrong = rgb(0xFFFFFF, 0.16f),
            accent = rgb(0x355F9A),
            accentPressed = rgb(0x4475B7),
            accentSoft = rgb(0x4475B7, 0.2f),
            accentText = rgb(0xA9C5EB),
            success = rgb(0x48D3A0),
            successSoft = rgb(0x48D3A0, 0.12f),
            warning = rgb(0xFFD064),
            warningSoft = rgb(0xFFD064, 0.12f),
            danger = rgb(0xFF7487),
            dangerSoft = rgb(0xFF7487, 0.12f),
            info = rgb(0x3BBDF9),
            infoSoft = rgb(0x3BBDF9, 0.12f),
        )

        /**
         * Returns one of the three shared companion palettes for the given mode.
         */
        fun of(mode: ThemeMode): HgPalette = when (mode) {
            ThemeMode.light -> light
            ThemeMode.dark -> dark
            ThemeMode.classic -> classic
        }
    }
}
