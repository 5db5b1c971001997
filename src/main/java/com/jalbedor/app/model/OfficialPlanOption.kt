/*
 * A plan option whose scene defaults to product and whose targetRoi may be absent.
 */
package com.jalbedor.app.model

data class OfficialPlanOption(
    val id: String,
    val name: String,
    val scene: SceneType = SceneType.product,
    val status: String = "",
    val dailyBudget: Double = 0.0,
    val targetRoi: Double? = null
)
