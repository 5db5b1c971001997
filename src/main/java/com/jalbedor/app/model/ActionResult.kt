/*
 * Carries the outcome of an action as a success flag plus a message text.
 */
package com.jalbedor.app.model

data class ActionResult(
    val ok: Boolean,
    val message: String,
)
