/*
 * Renders a sign-in form where a merchant enters a phone number and an SMS code, and drives it
 * through AppStore. Local Compose state holds the typed phone and code, a resend countdown, two
 * in-progress flags and the last error message. Button clicks launch coroutines in the
 * composition's scope that call store.requestSms or store.login, then write the result back into
 * that state. A successful SMS request starts a 60-second countdown, and any failed call shows its
 * message in a notice above the sign-in button.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.R
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(store: AppStore) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; 0 means the request button can be enabled
    // again.
    var cooldown by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var signingIn by remember { mutableStateOf(false) }
    // Holds the message of the most recent failed call; null or empty shows no notice, and each
    // new request or login clears it first.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Counts the resend cooldown down one second per recomposition step
    LaunchedEffect(cooldown) {
        // The effect is keyed on cooldown, so every decrement cancels and relaunches it: 60 waits
        // one second and becomes 59, which relaunches, and so on down to 0, where this guard ends
        // the chain.
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }

    HgScreen {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HgCard(Modifier.widthIn(max = 410.dp), 20) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.brand_logo),
                        contentDescription = "火圭",
                        modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("登录火圭", color = Hg.color.textPrimary, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "手机号验证码登录。未注册号码验证通过后自动创建商家账号。",
                            color = Hg.color.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                HgLabel("手机号码")
                Spacer(Modifier.height(6.dp))
                HgInput(
                    value = phone,
                    onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                    placeholder = "请输入商家手机号",
                    keyboardType = KeyboardType.Number,
                )

                Spacer(Modifier.height(16.dp))
                HgLabel("登录验证码")
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        HgInput(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            placeholder = "6 位验证码",
                            keyboardType = KeyboardType.Number,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    HgButton(
                        when {
                            sending -> "正在发送…"
                            cooldown > 0 -> "${cooldown}s"
                            else -> "获取验证码"
                        },
                        kind = HgButtonKind.secondary,
                        loading = sending,
                        enabled = phone.length == 11 && cooldown == 0,
                        onClick = {
                            scope.launch {
                                sending = true
                                error = null
                                // This is a suspend call inside the launched coroutine, so sending
                                // stays true until the store returns, keeping the loading label
                                // visible.
                                val result = store.requestSms(phone)
                                sending = false
                                if (result.ok) {
                                    // Setting 60 changes the LaunchedEffect key and starts the
                                    // per-second countdown above.
                                    cooldown = 60
                                } else {
                                    error = result.message
                                }
                            }
                        },
                    )
                }

                // takeIf drops an empty message, so a failure that carries no text shows no notice
                // or extra spacing.
                error?.takeIf { it.isNotEmpty() }?.let {
                    Spacer(Modifier.height(12.dp))
                    HgNotice(it)
                }
                Spacer(Modifier.height(16.dp))

                HgButton(
                    if (signingIn) "正在安全连接…" else "登录并进入工作台",
                    fullWidth = true,
                    loading = signingIn,
                    enabled = phone.length == 11 && code.length == 6,
                    onClick = {
                        scope.launch {
                            signingIn = true
                            error = null
                            // The phone and code are passed exactly as filtered by the inputs:
                            // digits only, 11 and 6 characters long.
                            val result = store.login(phone, code)
                            signingIn = false
                            // On success the screen only clears signingIn; error stays null
                            // because it was reset before the call.
                            if (!result.ok) error = result.message
                        }
                    },
                )
            }
        }
    }
}
