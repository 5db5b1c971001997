/*
 * Mutable running totals for one material, added to record by record.
 */
package com.jalbedor.app.data

internal data class HgAnalysisBucket(
  var spend: Double = 0.0,
  var revenue: Double = 0.0,
  var impressions: Int = 0,
  var clicks: Int = 0,
  var conversions: Int = 0,
)
