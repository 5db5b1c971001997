/*
 * Shows the menu by setting its shared visibility state to true.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal fun openMenu(
  menu: MutableState<Boolean>,
) { menu.value = true }
