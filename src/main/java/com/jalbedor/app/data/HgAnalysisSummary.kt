/*
 * Turns analysis records, each a JSON object, into a headline report and a per-material ranking.
 * report sums spend and revenue across all records. materials groups records by materialId into
 * HgAnalysisBucket totals and converts each bucket into an OfficialMaterial. In both, a spend or
 * revenue that Jsons.dbl cannot read counts as zero. Neither function keeps state between calls.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.DiagnosisReport
import com.jalbedor.app.model.OfficialMaterial

import java.time.Instant
import java.util.Locale

import org.json.JSONObject

object HgAnalysisSummary {

  fun report(records: List<JSONObject>, message: String, planId: String): DiagnosisReport {
    val now = Instant.now().toString()
    // With no records, confidence is 0.0, and a non-empty message becomes the headline.
    if (records.isEmpty()) {
      return DiagnosisReport(
        generatedAt = now,
        mainPlanId = planId,
        problemHeadline = message.ifEmpty { "该时间段内未拉取到有效投放数据" },
        confidenceScore = 0.0,
        summary = "诊断读取的是千川官方分析接口，当前窗口没有可汇总的记录。",
      )
    }
    val spend = records.sumOf { Jsons.dbl(it.opt("spend")) ?: 0.0 }
    val revenue = records.sumOf { Jsons.dbl(it.opt("revenue")) ?: 0.0 }
    // ROI is revenue over spend, or 0.0 when nothing was spent. For example, spend 200 and revenue
    // 500 show as "2.50", and Locale.US keeps the dot separator.
    val roi = if (spend > 0) revenue / spend else 0.0

    return DiagnosisReport(
      generatedAt = now,
      mainPlanId = planId,
      problemHeadline = "近 3 日消耗 ¥${"%.0f".format(Locale.US, spend)}，支付 ROI ${"%.2f".format(Locale.US, roi)}",
      confidenceScore = 1.0,
      summary = "共 ${records.size} 条官方分析记录。这里只汇总消耗和成交，不下发调控。",
    )
  }

  /**
   * The linked map keeps first-seen order, so materials with equal spend keep that order after the
   * stable descending sort.
   */
  fun materials(records: List<JSONObject>): List<OfficialMaterial> {
    val byMaterial = linkedMapOf<String, HgAnalysisBucket>()
    records.forEach { r ->
      val key = Jsons.str(r.opt("materialId"))
      // Records with no material id, or with id -1 or -2, go into no bucket.
      if (key.isEmpty() || key == "-1" || key == "-2") return@forEach
      val bucket = byMaterial.getOrPut(key) { HgAnalysisBucket() }
      bucket.spend += Jsons.dbl(r.opt("spend")) ?: 0.0
      bucket.revenue += Jsons.dbl(r.opt("revenue")) ?: 0.0
      bucket.impressions += Jsons.int(r.opt("impressions"))
      bucket.clicks += Jsons.int(r.opt("clicks"))
      bucket.conversions += Jsons.int(r.opt("conversions"))
    }

    // Two rows for material 7 with spend 10 and 30 and revenue 20 and 90 give spend 40, revenue
    // 110 and payRoi 2.75.
    return byMaterial.map { (materialId, b) ->
      OfficialMaterial(
        id = materialId,
        title = "素材 $materialId",
        spend = b.spend,
        impressions = b.impressions,
        clicks = b.clicks,
        conversions = b.conversions,
        revenue = b.revenue,
        payRoi = if (b.spend > 0) b.revenue / b.spend else 0.0,
      )
    }.sortedByDescending { it.spend }
  }
}
