/*
 * Holds authorization status and its accounts, with every field defaulting to empty or zero.
 */
package com.jalbedor.app.model

data class QianchuanOfficialApiStatus(
    val appId: String = "",
    val callbackUrl: String = "",
    val authorizationUrl: String = "",
    val status: String = "",
    val authorizedAccounts: Int = 0,
    val accounts: List<OfficialAccount> = emptyList()
)
