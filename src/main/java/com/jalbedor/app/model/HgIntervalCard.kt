/*
 * Immutable interval record that keeps display strings next to numeric spend and ROI values.
 */
package com.jalbedor.app.model

data class HgIntervalCard(
  val id: String,
  val date: String,
  val range: String,
  val label: String,
  val spend: String,
  val roi: String,
  val manual: Boolean,
  val spendValue: Double,
  val roiValue: Double,
  val hasRoi: Boolean,
)
