/*
 * Callback that stores each received string in a shared Compose state, overwriting it.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class EmailChangeHandler(private val emailState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(email: String) {
        emailState.value = email
    }
}
