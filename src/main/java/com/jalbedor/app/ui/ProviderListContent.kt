/*
 * Lists the store's model providers as rows, each with the provider name, a short model line and a
 * status pill whose tone follows its enabled flag. An empty list shows a placeholder line instead,
 * and a key-storage note always closes the block.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.store.AppStore

@Composable
internal fun ProviderListContent(store: AppStore) {
    // The placeholder does not return early; the loop below simply runs zero times.
    if (store.modelProviders.isEmpty()) {
        Text("尚未同步模型列表。", color = Hg.color.textSecondary, fontSize = 13.sp)
    }

    for (provider in store.modelProviders) {
        Row(modifier = Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the remaining width, pushing the pill to the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(provider.name, color = Hg.color.textPrimary, fontSize = 14.sp)
                // take(2) caps the line: models [a, b, c] render as "a · b", and an empty model
                // list gives an empty string.
                Text(
                    provider.modelList.take(2).joinToString(" · "),
                    color = Hg.color.textTertiary,
                    fontSize = 12.sp,
                )
            }

            HgPill(
                text = if (provider.enabled) "已启用" else "未开启",
                tone = if (provider.enabled) HgTone.success else HgTone.neutral,
            )
        }
    }

    Text("密钥仅保存在服务端，不写入客户端。", color = Hg.color.textTertiary, fontSize = 12.sp)
}
