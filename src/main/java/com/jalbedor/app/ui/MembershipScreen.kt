/*
 * Shows the current subscription, the plan choices, payment and invoice options, and a pay button
 * that calls store.checkout. All choices live in remembered state inside MembershipScreen.
 * PlanCard only reports taps back, and MembershipScreen marks the matching card as selected. The
 * pay button sits outside the scroll body and runs checkout in a coroutine. It then shows a toast
 * when the checkout succeeds or an on-screen notice when it is refused.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgInfoRow
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.model.MembershipPlan
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.launch

/** 我的 → 会员订阅：当前订阅、方案与开通。 */
@Composable
fun MembershipScreen(store: AppStore, onBack: () -> Unit) {
    // A null subscription means no plan: the card shows "未开通" and skips the status and date rows.
    val subscription = store.subscription
    // Starts on the current plan when it is one of the offered plans, else on the recommended one.
    val selected = remember {
        // The remember block has no keys, so this choice is made only on first composition. A
        // subscription that arrives later does not move the selection. first() also requires
        // MembershipPlan.all to be non-empty.
        mutableStateOf(
            MembershipPlan.all.firstOrNull { it.id == subscription?.plan }
                ?: MembershipPlan.all.firstOrNull { it.recommended }
                ?: MembershipPlan.all.first(),
        )
    }
    // Holds one of the chip keys, "alipay" or "wechat", and is passed unchanged as checkout's
    // second argument.
    val payment = remember { mutableStateOf("alipay") }
    val invoice = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    // While true, the pay button shows loading and is disabled.
    val paying = remember { mutableStateOf(false) }
    // Null hides the notice. It holds the message of a refused checkout until the next attempt
    // clears it.
    val notice = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    HgScreen {
        HgTopBar(title = "会员订阅", onBack = onBack)
        HgScrollBody {
            HgCard {
                HgInfoRow("当前方案", subscription?.planLabel ?: "未开通")
                if (subscription != null) {
                    Hairline()
                    HgInfoRow("状态", subscription.status)
                    Hairline()
                    // Both ends go through HgFmt.shanghaiDate and are joined with an en dash.
                    HgInfoRow("有效期", "${HgFmt.shanghaiDate(subscription.startsAt)} – ${HgFmt.shanghaiDate(subscription.endsAt)}")
                }
            }

            HgSectionTitle("选择方案")
            MembershipPlan.all.forEach { plan ->
                PlanCard(plan, selected.value == plan) { selected.value = plan }
            }

            HgSectionTitle("支付方式")
            HgChips(
                items = listOf("alipay" to "支付宝", "wechat" to "微信支付"),
                selected = payment.value,
                onSelect = { payment.value = it },
            )

            // The row's click always sets the flag to true and never toggles it. Only the "不开发票"
            // link below is handed the flag, so turning it back off goes through that link.
            HgSelectRow("开具发票", "电子发票发送到邮箱", invoice.value) { invoice.value = true }
            if (invoice.value) {
                HgInput(email.value, EmailChangeHandler(email), "接收发票的邮箱", KeyboardType.Email, singleLine = true)
                HgLink("不开发票", ClearInvoiceAction(invoice))
            }

            notice.value?.let { HgNotice(it) }
        }
        // This row is outside HgScrollBody, so the pay button stays fixed below the scrolling
        // content. navigationBarsPadding keeps it above the system navigation bar.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Hg.color.canvas)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The label follows the selected plan: its name, then its price formatted by
            // HgFmt.cny.
            HgButton(
                title = "开通${selected.value.name} ${HgFmt.cny(selected.value.price)}",
                fullWidth = true,
                loading = paying.value,
                enabled = !paying.value,
            ) {
                scope.launch {
                    // The flag is set and the old notice cleared before the call, so an earlier
                    // refusal does not stay visible during a new attempt.
                    paying.value = true
                    notice.value = null
                    val result = store.checkout(selected.value.id, payment.value)
                    // The flag is reset before the result is checked, so the button is enabled
                    // again whichever way the result goes.
                    paying.value = false
                    // A refused checkout stays on screen as a notice; a paid one is a toast.
                    if (result.ok) store.showToast(result.message) else notice.value = result.message
                }
            }
        }
    }
}

/** 一张方案卡：名称、标签、价格、折合月价、节省、说明与权益。 */
@Composable
private fun PlanCard(plan: MembershipPlan, selected: Boolean, onSelect: () -> Unit) {
    // The whole card is the tap target; onSelect lets the caller replace its selected plan.
    HgCard(modifier = Modifier.clickable(onClick = onSelect)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, color = Hg.color.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            // Recommended plans get the accent tone and all others the neutral tone.
            HgPill(plan.tag, if (plan.recommended) HgTone.accent else HgTone.neutral)
            Spacer(Modifier.weight(1f))
            if (selected) HgPill("已选择", HgTone.success, showDot = true)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(HgFmt.cny(plan.price), color = Hg.color.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text(plan.period, color = Hg.color.textTertiary, fontSize = 13.sp)
            plan.originalPrice?.let {
                Spacer(Modifier.width(8.dp))
                Text(HgFmt.cny(it), color = Hg.color.textTertiary, fontSize = 13.sp, textDecoration = TextDecoration.LineThrough)
            }
        }
        // listOfNotNull drops missing texts. With only monthlyText present, the line is just that
        // text, with no separator; with both null, it is empty.
        Text(
            listOfNotNull(plan.monthlyText, plan.savingsText).joinToString(" · "),
            color = Hg.color.accentText,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(plan.summary, color = Hg.color.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        plan.features.forEach { Text("· $it", color = Hg.color.textSecondary, fontSize = 12.sp) }
    }
}
