/*
 * Renders a full-width secondary button whose click calls the store's refreshNow and then shows a
 * toast, followed by a spacer and a small tertiary note about what the cache holds.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.store.AppStore

@Composable
internal fun CacheClearContent(store: AppStore) {
    // Inside onClick, refreshNow runs first and showToast second, both on the same store the
    // caller passed in.
    HgButton(
        "清空本地缓存",
        kind = HgButtonKind.secondary,
        fullWidth = true,
        onClick = {
            store.refreshNow()
            store.showToast("本地缓存已清空，正在重新同步")
        },
    )

    // The 6dp gap separates the button from the note below.
    Spacer(Modifier.height(6.dp))

    Text(
        "包含离线计划、策略镜像与审计事件日志；清空后需要重新同步。",
        color = Hg.color.textTertiary,
        fontSize = 12.sp,
    )
}
