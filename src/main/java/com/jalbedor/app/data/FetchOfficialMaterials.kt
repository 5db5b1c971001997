/*
 * Lists official materials from creative-dimension analysis of one ad account and scene over
 * HgShanghai.daysAgo(6) to dayString(), ignoring the analysis message.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.OfficialMaterial
import com.jalbedor.app.model.SceneType

internal fun ApiClient.fetchOfficialMaterials(adAccountId: String, scene: SceneType): List<OfficialMaterial> {
    val trimmedAdAccountId = adAccountId.trim()
    // A blank account id returns empty without a request.
    if (trimmedAdAccountId.isEmpty()) return emptyList()
    val (creative, _) = fetchAnalysis(
        trimmedAdAccountId,
        "creative",
        scene,
        "",
        HgShanghai.daysAgo(6),
        HgShanghai.dayString(),
        emptyList(),
    )
    return HgAnalysisSummary.materials(creative)
}
