/*
 * Draws one equal-width card per ThemeMode entry in a single row. Each card previews that mode's
 * canvas colour from HgPalette.of(mode) and shows its label, and the card equal to store.theme
 * gets a thicker accent border. Tapping a card runs ThemeSwitchAction for its mode, and the
 * highlighted card follows store.theme on the next recomposition. A caption follows the row.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgPalette
import com.jalbedor.app.design.HgRadius
import com.jalbedor.app.model.ThemeMode
import com.jalbedor.app.store.AppStore

// 主题模式选择，每个模式一张带色板预览的卡片。
internal class SettingsScreenThemeOptions(private val store: AppStore) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            ThemeMode.entries.forEach { mode ->
                val on = store.theme == mode
                // Modifier order matters here: the outer 4dp padding spaces the cards apart, and
                // clip before border keeps the rounded shape. clickable covers the bordered area
                // but not the gap, and the inner 10dp pads the content.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .weight(1f)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(HgRadius.s.dp))
                        .border(
                            if (on) 1.5.dp else 0.5.dp,
                            if (on) Hg.color.accent else Hg.color.separator,
                            RoundedCornerShape(HgRadius.s.dp),
                        )
                        .clickable { ThemeSwitchAction(store, mode)() }
                        .padding(10.dp),
                ) {
                    // The swatch spans the card's width and shows only the previewed palette's
                    // canvas colour.
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(HgPalette.of(mode).canvas),
                    )
                    Spacer(Modifier.height(6.dp))
                    // The label and border use Hg.color from the active theme; only the swatch
                    // uses the previewed palette.
                    Text(mode.label, fontSize = 12.sp, color = Hg.color.textPrimary)
                }
            }
        }
        Text(
            "与网页用户端一致：亮色 / 暗色 / 经典蓝三套配色。",
            fontSize = 12.sp,
            color = Hg.color.textTertiary,
        )
    }
}
