/*
 * Immutable card of six string fields; data class equality compares every one.
 */
package com.jalbedor.app.model

data class HgMaterialClockCard(
  val id: String,
  val title: String,
  val tag: String,
  val day: String,
  val hour: String,
  val slot: String,
)
