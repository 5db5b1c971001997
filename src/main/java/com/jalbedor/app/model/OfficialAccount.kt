/*
 * Holds one account's ids and status, which defaults to "authorized".
 */
package com.jalbedor.app.model

data class OfficialAccount(
    val id: String,
    val name: String,
    val shopId: String? = null,
    val advertiserId: String? = null,
    val status: String = "authorized",
)
