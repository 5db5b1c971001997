/*
 * Immutable journal entry that holds text fields and three Boolean flags, all set when it is
 * constructed.
 */
package com.jalbedor.app.model

/**
 * Data class equality and copy cover all eighteen properties, so changing one field takes copy
 * with that argument.
 */
data class HgJournalCard(
  val id: String,
  val kind: String,
  val status: String,
  val live: Boolean,
  val chase: Boolean,
  val control: Boolean,
  val whenText: String,
  val duration: String,
  val reason: String,
  val spendLabel: String,
  val spend: String,
  val gmvLabel: String,
  val gmv: String,
  val roiLabel: String,
  val roi: String,
  val before: String,
  val after: String,
  val endReason: String,
)
