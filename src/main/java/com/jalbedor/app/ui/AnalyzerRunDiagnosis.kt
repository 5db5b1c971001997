/*
 * Starts a diagnosis of one agent in the given scope, reporting progress, result and failure
 * through three shared states. A thrown exception becomes the error message and leaves the report
 * null.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.DiagnosisReport
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AnalyzerRunDiagnosis(
    private val scope: CoroutineScope,
    private val current: Agent?,
    private val store: AppStore,
    private val error: MutableState<String?>,
    private val running: MutableState<Boolean>,
    private val report: MutableState<DiagnosisReport?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Falls back to the first known agent when none is selected
            val target = current ?: store.agents.firstOrNull()
            // With no current agent and no stored agents, only the error is set and running stays
            // untouched.
            if (target == null) {
                error.value = "请先选择一个 Agent"
                return@launch
            }
            running.value = true
            error.value = null
            report.value = try {
                store.diagnose(target)
            } catch (e: Exception) {
                error.value = e.message ?: "诊断失败"
                null
            }
            // Runs after both outcomes of the try.
            running.value = false
        }
    }
}
