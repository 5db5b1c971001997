/*
 * Draws the official-API panel from the store's officialApi value. When that value is absent, it
 * shows only a placeholder line; otherwise it shows status rows, a button that fetches and opens
 * the authorization URL, and a paste box whose text is submitted to the store's API. The caller
 * passes in all UI state as MutableState objects: the opening and submitting flags, the pasted
 * text and the notice. Both buttons run their calls in the given coroutine scope.
 */
package com.jalbedor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.HgInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgInfoRow
import com.jalbedor.app.store.AppStore

// OfficialApiSection — 千川官方 API 区：授权状态、授权按钮与手动补传回调。
class OfficialApiSection(
    private val store: AppStore,
    private val opening: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val authCode: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) {

    @Composable
    operator fun invoke() {
        val api = store.officialApi
        // With no configuration the function returns early, so neither button nor the input is
        // shown.
        if (api == null) {
            Text("尚未完成千川官方 API 配置。", color = Hg.color.textSecondary, fontSize = 13.sp)
            return
        }
        // Any status other than the two known strings falls through to the not-authorized label.
        HgInfoRow("授权状态", when (api.status) {
            "authorized" -> "已授权"
            "expired" -> "已过期"
            else -> "未完成授权"
        })
        HgInfoRow("已授权账号", "${api.authorizedAccounts} 个")
        HgInfoRow("回调地址", api.callbackUrl, mono = true)
        HgButton(
            if (opening.value) "正在打开…" else "打开千川授权页",
            kind = HgButtonKind.secondary,
            fullWidth = true,
            enabled = !opening.value,
        ) {
            scope.launch {
                opening.value = true
                val url = store.api.qianchuanAuthorizeURL()
                // The flag is cleared before the URL is checked, so the button is re-enabled
                // whether or not the lookup returned a usable URL.
                opening.value = false
                if (url.isNullOrBlank()) {
                    store.showToast("暂时无法打开授权页")
                } else {
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an
                    // Activity; whichever app handles ACTION_VIEW opens the URL.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "若浏览器授权后未自动返回，请粘贴回调 URL 或 auth_code。",
            color = Hg.color.textTertiary,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        HgInput(
            value = authCode.value,
            onValueChange = { authCode.value = it },
            placeholder = "粘贴回调 URL 或 auth_code",
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // The button stays disabled until the pasted text is non-blank, and it shows loading while
        // the submission runs.
        HgButton("提交并同步", kind = HgButtonKind.secondary, fullWidth = true,
            loading = submitting.value, enabled = authCode.value.isNotBlank()) {
            scope.launch {
                submitting.value = true
                val resp = store.api.submitQianchuanAuth(authCode.value)
                submitting.value = false
                // The response message is shown whether or not the call succeeded. Only on success
                // is the input cleared and the store refreshed, so rejected text stays in the box
                // for editing.
                notice.value = resp.message
                if (resp.ok) {
                    authCode.value = ""
                    store.refreshNow()
                }
            }
        }
    }
}
