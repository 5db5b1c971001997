/*
 * Closes the menu first, then raises the stop confirmation flag.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal fun showStopConfirm(
  menu: MutableState<Boolean>,
  confirmStop: MutableState<Boolean>,
) { menu.value = false; confirmStop.value = true }
