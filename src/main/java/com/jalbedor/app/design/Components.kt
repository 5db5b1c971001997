/*
 * Shared Compose building blocks that draw buttons, pills, cards, notices, empty states,
 * label/value rows, text inputs and progress bars from the colour tokens under Hg.color and the
 * HgRadius corner sizes. HgTheme must wrap any screen that uses them, because it installs the
 * palette for the chosen ThemeMode through LocalHgPalette. The tone helpers map an HgTone to a
 * foreground and a soft background colour, and pills and notices use the two together. Every
 * component is stateless: values come in as parameters and user actions go out through callbacks.
 */
package com.jalbedor.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.model.ThemeMode

/** Installs the token palette for the selected [mode]. */
@Composable
fun HgTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // The background is drawn inside the provider so that the canvas colour comes from the palette
    // just chosen for mode.
    CompositionLocalProvider(LocalHgPalette provides HgPalette.of(mode)) {
        Box(Modifier.background(Hg.color.canvas)) { content() }
    }
}

/**
 * Foreground half of the tone pair. Each tone here has a soft background in toneBackground, so a
 * new HgTone needs a branch in both exhaustive whens.
 */
@Composable
fun toneColor(tone: HgTone): Color = when (tone) {
    HgTone.neutral -> Hg.color.textSecondary
    HgTone.accent -> Hg.color.accentText
    HgTone.success -> Hg.color.success
    HgTone.warning -> Hg.color.warning
    HgTone.danger -> Hg.color.danger
    HgTone.info -> Hg.color.info
}

/**
 * Background half of the tone pair. Neutral uses the sunken surface, and every other tone uses its
 * soft variant.
 */
@Composable
fun toneBackground(tone: HgTone): Color = when (tone) {
    HgTone.neutral -> Hg.color.surfaceSunken
    HgTone.accent -> Hg.color.accentSoft
    HgTone.success -> Hg.color.successSoft
    HgTone.warning -> Hg.color.warningSoft
    HgTone.danger -> Hg.color.dangerSoft
    HgTone.info -> Hg.color.infoSoft
}

/**
 * Fixed-height 44dp button. A disabled button draws its background at 45% alpha and its title at
 * 50% alpha. While loading it ignores clicks but is not dimmed, and it shows a spinner before the
 * title.
 */
@Composable
fun HgButton(
    title: String,
    modifier: Modifier = Modifier,
    kind: HgButtonKind = HgButtonKind.primary,
    fullWidth: Boolean = false,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(HgRadius.s.dp)
    val bg = when (kind) {
        HgButtonKind.primary -> Hg.color.accent
        HgButtonKind.secondary -> Hg.color.surface
        HgButtonKind.ghost -> Color.Transparent
        HgButtonKind.destructive -> Hg.color.dangerSoft
    }
    // Secondary and ghost buttons both fall to the else branch and use the primary text colour.
    // Their backgrounds differ: surface with a border for secondary, transparent for ghost.
    val fg = when (kind) {
        HgButtonKind.primary -> Hg.color.textOnAccent
        HgButtonKind.destructive -> Hg.color.danger
        else -> Hg.color.textPrimary
    }
    // Modifier order matters here. The clip comes before the background so the corners are
    // rounded. The padding comes after the clickable so the whole padded area accepts taps.
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(44.dp)
            .clip(shape)
            .background(if (enabled) bg else bg.copy(alpha = 0.45f))
            .then(
                if (kind == HgButtonKind.secondary) Modifier.border(1.dp, Hg.color.separatorStrong, shape)
                else Modifier,
            )
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the label colour and adds 16dp plus an 8dp gap, so the row grows by
        // 24dp while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = fg,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = title,
            color = if (enabled) fg else fg.copy(alpha = 0.5f),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun HgPill(
    text: String,
    tone: HgTone = HgTone.neutral,
    showDot: Boolean = false,
) {
    // CircleShape on a wide row gives fully rounded ends. Both the dot and the text take toneColor
    // over toneBackground of the same tone.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(toneBackground(tone))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional 5dp dot is clipped to a circle and separated from the text by 4dp.
        if (showDot) {
            Box(
                Modifier
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(toneColor(tone)),
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = text,
            color = toneColor(tone),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Always fills the available width. The padding value is in dp and is applied inside the 0.5dp
 * border, which uses the same rounded shape as the clip.
 */
@Composable
fun HgCard(
    modifier: Modifier = Modifier,
    padding: Int = 16,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(HgRadius.m.dp))
            .background(Hg.color.surface)
            .border(0.5.dp, Hg.color.separator, RoundedCornerShape(HgRadius.m.dp))
            .padding(padding.dp),
    ) {
        content()
    }
}

/** Inline error / notice strip. */
@Composable
fun HgNotice(text: String, tone: HgTone = HgTone.danger) {
    // Full-width strip that uses the same tone pair as HgPill. Its default tone is danger, so
    // callers pass a tone only for other kinds of notice.
    Text(
        text = text,
        color = toneColor(tone),
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(HgRadius.s.dp))
            .background(toneBackground(tone))
            .padding(12.dp),
    )
}

/** Centered muted empty state. */
@Composable
fun HgEmpty(title: String, message: String) {
    // Both texts are centred horizontally. The 28dp vertical padding sits above the title and
    // below the message.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Hg.color.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = message,
            color = Hg.color.textTertiary,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun HgInfoRow(label: String, value: String, mono: Boolean = false) {
    // The two weights split the row width. On a 300dp row the label gets 114dp and the value gets
    // 186dp, whatever the text lengths.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Hg.color.textTertiary,
            fontSize = 13.sp,
            modifier = Modifier.weight(0.38f),
        )
        // Set mono to true for values such as identifiers, where a fixed-width font keeps the
        // characters aligned.
        Text(
            text = value,
            color = Hg.color.textPrimary,
            fontSize = 14.sp,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            modifier = Modifier.weight(0.62f),
        )
    }
}

/** Token-styled text field with a placeholder shown while empty. */
@Composable
fun HgInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The text style and the placeholder both use 16sp, so the placeholder sits where typed text
    // will appear.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(HgRadius.s.dp))
            .background(Hg.color.surfaceSunken)
            .padding(12.dp),
        textStyle = TextStyle(Hg.color.textPrimary, fontSize = 16.sp),
        cursorBrush = SolidColor(Hg.color.accentText),
        decorationBox = { inner ->
            Box {
                // The placeholder and the inner field share one Box, so they overlap at the same
                // origin. The placeholder disappears as soon as value holds a character.
                if (value.isEmpty()) {
                    Text(placeholder, color = Hg.color.textTertiary, fontSize = 16.sp)
                }
                inner()
            }
        },
    )
}

@Composable
fun HgProgress(value: Double, label: String, trailing: String) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(label, color = Hg.color.textTertiary, fontSize = 12.sp)
            Text(trailing, color = Hg.color.textSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape)
                .background(Hg.color.separatorStrong),
        ) {
            Box(
                Modifier
                    .fillMaxWidth(value.toFloat().coerceIn(0f, 1f))
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(if (value > 0.92) Hg.color.warning else rgb(0x8EBEFF)),
            )
        }
    }
}
