/*
 * Tabs for DataCenterContent in chip order, each carrying its display label.
 */
package com.jalbedor.app.ui

internal enum class DataTab(val label: String) {
    history("历史"),
    live("推直播"),
    product("推商品"),
    analyzer("分析"),
    race("赛马"),
}
