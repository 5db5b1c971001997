package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

/** 策略思路输入框的变更回调：写回输入内容。 */
fun strategyIdeaChange(idea: MutableState<String>) = { value: String ->
    idea.value = value
}
