/*
 * Scene kinds, each pairing a raw key with a display label.
 */
package com.jalbedor.app.model

enum class SceneType(val raw: String, val label: String) {
    live("live", "直播间投放"),
    product("product", "短视频/商品投放");

    companion object {
        /**
         * Any unmatched raw value falls back to product.
         */
        fun from(raw: String): SceneType = entries.firstOrNull { it.raw == raw } ?: product
    }
}
