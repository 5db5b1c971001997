/*
 * Gives composable code the current theme palette from LocalHgPalette.
 */
package com.jalbedor.app.design

import androidx.compose.runtime.Composable

object Hg {

    /** 当前主题调色板 */
    val color: HgPalette
        @Composable get() = LocalHgPalette.current
}
