/*
 * Immutable row that pairs an id with an ordered list of labeled cells.
 */
package com.jalbedor.app.model

data class HgClockRow(val id: String, val cells: List<HgLabeledValue>)
