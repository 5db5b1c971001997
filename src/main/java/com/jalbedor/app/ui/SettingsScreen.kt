package com.jalbedor.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.jalbedor.app.model.ExecutionMode
import com.jalbedor.app.store.AppStore

/** 我的 → 系统设置。 */
@Composable
fun SettingsScreen(store: AppStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("jalbedor", Context.MODE_PRIVATE) }
    // Starts from the saved global mode, the one new agents use, defaulting to the official API.
    val execution = remember {
        mutableStateOf(ExecutionMode.from(prefs.getString("jalbedor.executionMode", ExecutionMode.officialApi.raw).orEmpty()))
    }
    val opening = remember { mutableStateOf(false) }
    val authCode = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    HgScreen {
        HgTopBar(title = "系统设置", onBack = onBack)
        SettingsScreenContent(store, execution, prefs, opening, scope, context, authCode, submitting, notice)
    }
}
