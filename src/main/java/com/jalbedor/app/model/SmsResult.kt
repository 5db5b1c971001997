/*
 * Result of an SMS send: a success flag, a message and an optional devCode.
 */
package com.jalbedor.app.model

data class SmsResult(
    val ok: Boolean,
    val message: String,
    val devCode: String?
)
