package com.jalbedor.app.ui

/**
 * Chooses which value a trend view shows.
 */
private enum class TrendMetric { spend, revenue, roi }
