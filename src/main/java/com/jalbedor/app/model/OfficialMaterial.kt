/*
 * Holds one material's ad metrics, with numbers defaulting to zero and tags to an empty list.
 */
package com.jalbedor.app.model

data class OfficialMaterial(
    val id: String,
    val title: String,
    val tags: List<String> = emptyList(),
    val spend: Double = 0.0,
    val impressions: Int = 0,
    val clicks: Int = 0,
    val conversions: Int = 0,
    val revenue: Double = 0.0,
    val payRoi: Double = 0.0
)
