package com.jalbedor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.store.AppStore

/** 我的：当前登录用户与各子页入口。 */
@Composable
fun ProfileScreen(
    store: AppStore,
    onOpenSettings: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenLogs: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenCreative: () -> Unit,
) {
    HgScreen {
        HgTopBar(title = "我的")
        HgScrollBody {
            HgCard {
                Text(
                    store.userName.ifEmpty { "未命名用户" },
                    color = Hg.color.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (store.userPhone.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(store.userPhone, color = Hg.color.textTertiary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    store.role?.let { HgPill(it.label) }
                    HgPill(
                        store.subscription?.planLabel ?: "未开通会员",
                        if (store.subscription != null) HgTone.accent else HgTone.neutral,
                    )
                }
            }
            HgCard(padding = 8) {
                ProfileEntry("消息", if (store.unreadCount > 0) "${store.unreadCount} 条未读" else "", onOpenMessages)
                Hairline()
                ProfileEntry("完整日志", "", onOpenLogs)
            }
            HgCard(padding = 8) {
                ProfileEntry("账号", store.userPhone, onOpenAccount)
                Hairline()
                ProfileEntry("会员订阅", store.subscription?.planLabel ?: "未开通", onOpenMembership)
                Hairline()
                ProfileEntry("创意中心", "", onOpenCreative)
                Hairline()
                ProfileEntry("系统设置", "", onOpenSettings)
            }
        }
    }
}

/** 一行入口：标题、右侧说明与箭头。 */
@Composable
private fun ProfileEntry(title: String, detail: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Hg.color.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (detail.isNotEmpty()) {
            Text(detail, color = Hg.color.textTertiary, fontSize = 13.sp)
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Hg.color.textTertiary)
    }
}
