/*
 * Wraps Compose content in MaterialTheme with AnanTypography and either a light or a dark color
 * scheme built from the shared palette. Inside a real activity, it also makes the status and
 * navigation bars transparent and sets their icon appearance to contrast with the chosen scheme.
 */
package com.meldator.anantrans.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val LightScheme = lightColorScheme(
    primary = Violet,
    onPrimary = Color.White,
    primaryContainer = RoseWash,
    onPrimaryContainer = Ink,
    secondary = Rose,
    background = Paper,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = PaperRaised,
    onSurfaceVariant = InkMuted,
    outline = Hairline,
    outlineVariant = Hairline,
)

/**
 * The dark scheme uses its own softer primary and secondary tints instead of Violet and Rose, and
 * Night tones for surfaces and text.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFFCDB4E8),
    onPrimary = Color(0xFF321747),
    primaryContainer = NightRoseWash,
    onPrimaryContainer = NightInk,
    secondary = Color(0xFFF3A6BC),
    background = Night,
    onBackground = NightInk,
    surface = Night,
    onSurface = NightInk,
    surfaceVariant = NightRaised,
    onSurfaceVariant = NightMuted,
    outline = NightHairline,
    outlineVariant = NightHairline,
)

@Composable
fun AnanTransTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting, so callers pass it only to force a mode.
    val colorScheme = if (darkTheme) DarkScheme else LightScheme
    val view = LocalView.current
    // Skipped in edit mode, such as previews, where the view's context may not be an Activity and
    // the cast below would fail.
    if (!view.isInEditMode) {
        // Transparent system bars, with icon contrast matching the theme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            val insets = WindowCompat.getInsetsController(window, view)
            // A light bar appearance draws dark icons, which suit the light scheme; in dark mode
            // the icons stay light.
            insets.isAppearanceLightStatusBars = !darkTheme
            insets.isAppearanceLightNavigationBars = !darkTheme
        }
    }
    MaterialTheme(
        colorScheme = colorScheme,
        typography = AnanTypography,
        content = content,
    )
}
