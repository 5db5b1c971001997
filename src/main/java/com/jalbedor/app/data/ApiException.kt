/*
 * Carries the user-facing message for failed transport, non-2xx replies and invalid replies in
 * ApiClient.
 */
package com.jalbedor.app.data

internal class ApiException(message: String) : Exception(message)
