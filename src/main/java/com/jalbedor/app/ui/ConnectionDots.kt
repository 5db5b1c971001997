/*
 * Renders four labelled connection-status rows in fixed order, each read from the matching field
 * of the store's connections object, with a 6 dp gap between rows.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalbedor.app.store.AppStore

// ConnectionDots — 四路连接状态点的渲染组件。
class ConnectionDots(private val store: AppStore) {

    @Composable
    operator fun invoke() {
        // 依次渲染云端 / 执行网关 / 薄扩展 / 浏览器页面的连接状态。
        HgConnectionDot("云端服务", store.connections.cloud)
        // The same 6 dp spacer sits between each pair of rows, so three gaps separate the four
        // dots.
        Spacer(Modifier.height(6.dp))
        HgConnectionDot("执行网关", store.connections.gateway)
        Spacer(Modifier.height(6.dp))
        HgConnectionDot("薄扩展", store.connections.extensionStatus)
        Spacer(Modifier.height(6.dp))
        HgConnectionDot("浏览器页面", store.connections.page)
    }
}
