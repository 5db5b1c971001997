/*
 * Stores each edited name text into the shared state, replacing the previous value.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class AgentNameChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(newValue: String) {
    name.value = newValue
  }
}
