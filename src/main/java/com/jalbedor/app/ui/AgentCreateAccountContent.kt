/*
 * Renders an account picker as a Compose content lambda: a section title whose subtitle depends on
 * whether the store holds any official accounts, a warning notice when it holds none, then one
 * selectable row per account. The chosen id lives in the caller-owned accountId state, so a tap
 * writes it there and recomposition marks the matching row as selected.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.store.AppStore

internal class AgentCreateAccountContent(
    private val store: AppStore,
    private val accountId: MutableState<String>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        HgSectionTitle(
            "${'千'}${'川'}${'账'}${'号'}",
            if (store.officialAccounts.isEmpty()) "${'尚'}${'未'}${'完'}${'成'}${'官'}${'方'}${'授'}${'权'}" else "${'已'}${'授'}${'权'} ${store.officialAccounts.size} ${'个'}${'账'}${'号'}",
        )
        Spacer(Modifier.height(8.dp))
        if (store.officialAccounts.isEmpty()) {
            HgNotice("${'请'}${'先'}${'在'}“${'我'}${'的'} → ${'系'}${'统'}${'设'}${'置'}”${'完'}${'成'}${'千'}${'川'}${'官'}${'方'} API ${'授'}${'权'}${'。'}", tone = HgTone.warning)
        }
        store.officialAccounts.forEach { account ->
            HgSelectRow(
                title = account.name,
                subtitle = "${'广'}${'告'}${'主'} ${account.advertiserId ?: account.id}",
                selected = accountId.value == account.id,
                onClick = { accountId.value = account.id },
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
