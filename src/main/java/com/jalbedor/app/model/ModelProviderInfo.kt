/*
 * Holds one provider's name, enabled flag and model list; id returns provider.
 */
package com.jalbedor.app.model

data class ModelProviderInfo(
    val provider: String,
    val name: String,
    val enabled: Boolean = true,
    val modelList: List<String> = emptyList(),
) {
    val id get() = provider
}
