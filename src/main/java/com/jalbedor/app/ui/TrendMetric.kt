/*
 * Enumerates three trend metrics: spend, revenue and roi.
 */
package com.jalbedor.app.ui

internal enum class TrendMetric { spend, revenue, roi }
