/*
 * Callback that writes each new search query into the shared search state.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class MaterialPickerSearchChange(private val search: MutableState<String>) : (String) -> Unit {
    override fun invoke(query: String) {
        search.value = query
    }
}
