/*
 * Callback that applies its fixed ThemeMode through the store.
 */
package com.jalbedor.app.ui

import com.jalbedor.app.model.ThemeMode
import com.jalbedor.app.store.AppStore

internal class ThemeSwitchAction(private val store: AppStore, private val mode: ThemeMode) : Function0<Unit> {
    override fun invoke() {
        store.setTheme(mode)
        // The toast follows setTheme, and its text ends with the mode's label.
        store.showToast("已切换为${mode.label}")
    }
}
