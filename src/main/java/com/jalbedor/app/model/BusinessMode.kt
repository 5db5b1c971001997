/*
 * Maps business modes between raw strings and display labels; from() returns productFeed for any
 * unmatched string.
 */
package com.jalbedor.app.model

/**
 * 经营方式。
 */
enum class BusinessMode(val raw: String, val label: String) {
    liveStream("live_stream", "全域直播"),
    productFeed("product_feed", "全域商品");

    companion object {
        fun from(raw: String): BusinessMode = entries.firstOrNull { it.raw == raw } ?: productFeed
    }
}
