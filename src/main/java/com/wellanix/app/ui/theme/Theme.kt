/*
 * Builds a single light Material 3 color scheme from named palette values and provides it to
 * content wrapped in WellaNixTheme, which reads it through MaterialTheme.colorScheme.
 */
package com.wellanix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here, such as inverse and scrim colors, keep the lightColorScheme defaults.
 */
private val WellaNixColorScheme = lightColorScheme(
    primary = brand600,
    onPrimary = Color.White,
    primaryContainer = brand50,
    onPrimaryContainer = brand600,
    secondary = emerald600,
    onSecondary = Color.White,
    secondaryContainer = emerald50,
    onSecondaryContainer = emerald600,
    tertiary = brand500,
    onTertiary = Color.White,
    error = redEmergency,
    onError = Color.White,
    errorContainer = redEmergency50,
    onErrorContainer = redEmergencyDark,
    background = sleekBg,
    onBackground = textSlate900,
    surface = sleekSurface,
    onSurface = textSlate900,
    surfaceVariant = sleekSurfaceVariant,
    onSurfaceVariant = textSlate500,
    outline = sleekBorder
)

@Composable
fun WellaNixTheme(content: @Composable () -> Unit) {
    // Typography and shapes are not passed, so the Material defaults apply to them.
    MaterialTheme(
        colorScheme = WellaNixColorScheme,
        content = content
    )
}
