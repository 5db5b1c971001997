/*
 * Hides the menu by setting its shared visibility state to false.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal fun closeMenu(
  menu: MutableState<Boolean>,
) { menu.value = false }
