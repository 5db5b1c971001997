/*
 * Copies each edited text unchanged into the quota holder, with no parsing or validation.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class QuotaChangeHandler(
    private val quota: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        quota.value = text
    }
}
