/*
 * Holds one card's data as an immutable value. Most figures arrive as ready-made display strings,
 * while the summary fields keep a separate set of plain integer counts.
 */
package com.jalbedor.app.model

/**
 * As a data class, two cards with equal fields compare equal, and copy() can change single fields.
 * Callers may omit the trailing parameters, so the sub-label strings default to empty and
 * summaryYesterday to 0.
 */
data class HgChaseCard(
    val id: String,
    val title: String,
    val tag: String,
    val enabled: Boolean,
    val statusLabel: String,
    val status: String,
    val disqualified: Boolean,
    val hint: String,
    val baseLimit: String,
    val effective: String,
    val active: String,
    val created: String,
    val yesterday: String,
    val eliminated: String,
    val succeeded: String,
    val winRate: String,
    val reward: String,
    val penalty: String,
    val spend: String,
    val roi: String,
    val summaryActive: Int,
    val summaryCreated: Int,
    val summaryQuota: Int,
    val summaryEliminated: Int,
    val summarySucceeded: Int,
    val summaryReward: Int,
    val summaryPenalty: Int,
    val baseSub: String = "",
    val effectiveSub: String = "",
    val activeSub: String = "",
    val createdSub: String = "",
    val yesterdaySub: String = "",
    val eliminatedSub: String = "",
    val succeededSub: String = "",
    val winSub: String = "",
    val spendSub: String = "",
    val roiSub: String = "",
    val summaryYesterday: Int = 0,
)
