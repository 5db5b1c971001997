/*
 * Immutable triple of id, label and value with optional sub text.
 */
package com.jalbedor.app.model

/**
 * Callers may omit sub; it then defaults to an empty string.
 */
data class HgLabeledValue(val id: String, val label: String, val value: String, val sub: String = "")
