/*
 * Builds the settings page as one scrolling column of labelled cards, each filled by its own
 * section composable, with an optional notice at the end. The caller owns all state, and the
 * authorization card gets the same notice holder this column reads.
 */
package com.jalbedor.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SettingsScreenContent(store: AppStore, execution: MutableState<ExecutionMode>, prefs: SharedPreferences, opening: MutableState<Boolean>, scope: CoroutineScope, context: Context, authCode: MutableState<String>, submitting: MutableState<Boolean>, notice: MutableState<String?>) {
  // Scrolling comes before padding, so the insets scroll with the content, and the two paddings
  // add up to a 40dp bottom inset.
  Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // Some sections are built by a call whose result is invoked at once with the trailing (),
    // while others are composed directly.
    SectionLabel("外观"); HgCard { SettingsScreenThemeOptions(store)() }
    Spacer(Modifier.height(12.dp)); SectionLabel("全局执行模式"); HgCard { ExecutionModeSection(execution, prefs)() }
    Spacer(Modifier.height(12.dp)); SectionLabel("连接状态"); HgCard { ConnectionDots(store)() }
    Spacer(Modifier.height(12.dp)); SectionLabel("巨量千川官方授权"); HgCard { OfficialApiSection(store, opening, scope, context, authCode, submitting, notice)() }
    Spacer(Modifier.height(12.dp)); SectionLabel("AI 策略模型"); HgCard { ProviderListContent(store) }
    Spacer(Modifier.height(12.dp)); SectionLabel("本地存储"); HgCard { CacheClearContent(store) }
    // A notice containing either keyword gets the danger tone and any other text shows as success,
    // while null hides both the notice and its spacer.
    notice.value?.let { Spacer(Modifier.height(12.dp)); HgNotice(it, if (it.contains("失败") || it.contains("无法")) HgTone.danger else HgTone.success) }
  }
}
