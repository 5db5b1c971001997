/*
 * Shows the signed-in account's fields from AppStore, each with fallback text when empty or null,
 * followed by a logout button. Values are read straight from the store during composition, with no
 * local state.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.Composable
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgInfoRow
import com.jalbedor.app.store.AppStore

/** 我的 → 账号：当前会话的用户信息与退出登录。 */
@Composable
fun AccountScreen(store: AppStore, onBack: () -> Unit) {
    HgScreen {
        HgTopBar(title = "账号", onBack = onBack)
        HgScrollBody {
            HgCard {
                HgInfoRow("用户名", store.userName.ifEmpty { "未命名用户" })
                Hairline()
                HgInfoRow("手机号", store.userPhone.ifEmpty { "未绑定" })
                Hairline()
                // A null role or subscription reads "未知" or "未开通" rather than leaving the row
                // blank.
                HgInfoRow("角色", store.role?.label ?: "未知")
                Hairline()
                // The user id is set in a monospaced face and reads "尚未同步" while it is empty.
                HgInfoRow("用户 ID", store.currentUserId.ifEmpty { "尚未同步" }, mono = true)
                Hairline()
                HgInfoRow("会员", store.subscription?.planLabel ?: "未开通")
            }
            // Logging out clears the session; MainActivity then shows the sign-in screen.
            HgButton("退出登录", kind = HgButtonKind.destructive, fullWidth = true, onClick = { store.logout() })
        }
    }
}
