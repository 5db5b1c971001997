/*
 * Holds a slot from start to end, with peak and grab flags.
 */
package com.jalbedor.app.ui

data class TimeSlot(val start: Int, val end: Int, val peak: Boolean, val grab: Boolean)
