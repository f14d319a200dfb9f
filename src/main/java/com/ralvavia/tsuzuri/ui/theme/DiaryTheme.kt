/*
 * Builds the app's MaterialTheme from a DiaryStyle. The dark or light base scheme supplies every
 * colour role the style does not override. accent fills both secondary and tertiary, and
 * surfaceVariant is reused for the surface-variant role and both container roles shown. When
 * style.serif is set, all fifteen Typography styles are copied with FontFamily.Serif, keeping the
 * default sizes and weights.
 */
package com.ralvavia.tsuzuri.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/** DiaryStyle の色（夜空はダーク）と、和紙のセリフ体をアプリ全体に当てる。 */
@Composable
fun DiaryTheme(style: DiaryStyle, content: @Composable () -> Unit) {
    val colors = (if (style.dark) darkColorScheme() else lightColorScheme()).copy(
        primary = style.primary, onPrimary = style.onPrimary, secondary = style.accent, tertiary = style.accent,
        background = style.background, onBackground = style.text, surface = style.surface, onSurface = style.text,
        surfaceVariant = style.surfaceVariant, onSurfaceVariant = style.subText,
        primaryContainer = style.surfaceVariant, onPrimaryContainer = style.text,
        secondaryContainer = style.surfaceVariant, onSecondaryContainer = style.text,
    )
    // The default Typography is the starting point, so serif mode changes only the font family of
    // each style.
    val base = Typography()
    fun TextStyle.serif() = copy(fontFamily = FontFamily.Serif)
    // A style without serif returns the default Typography untouched.
    val typography = if (!style.serif) base else with(base) {
        copy(
            displayLarge = displayLarge.serif(), displayMedium = displayMedium.serif(),
            displaySmall = displaySmall.serif(), headlineLarge = headlineLarge.serif(),
            headlineMedium = headlineMedium.serif(), headlineSmall = headlineSmall.serif(),
            titleLarge = titleLarge.serif(), titleMedium = titleMedium.serif(), titleSmall = titleSmall.serif(),
            bodyLarge = bodyLarge.serif(), bodyMedium = bodyMedium.serif(), bodySmall = bodySmall.serif(),
            labelLarge = labelLarge.serif(), labelMedium = labelMedium.serif(), labelSmall = labelSmall.serif(),
        )
    }
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
