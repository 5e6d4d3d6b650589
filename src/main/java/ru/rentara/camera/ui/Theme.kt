package ru.rentara.camera.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * ARGB values: 0xFF at the top means fully opaque.
 */
val Accent = Color(0xFFF2B134)
val Teal = Color(0xFF1C6E7A)
val Danger = Color(0xFFE5484D)
val Ok = Color(0xFF3FB27F)
val Muted = Color(0xFF9AA4AE)
val Panel = Color(0xFF151A1F)
/**
 * Alpha 0x8C is about 55% black, which dims content behind overlays.
 */
val Scrim = Color(0x8C000000)

@Composable
fun TwiTheme(content: @Composable () -> Unit) {
    // There is only a dark scheme. Background and surface share one colour, and both variant
    // surfaces use Panel.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color(0xFF1B1300),
            secondary = Teal,
            onSecondary = Color.White,
            background = Color(0xFF0B0E11),
            surface = Color(0xFF0B0E11),
            surfaceVariant = Panel,
            error = Danger,
            surfaceContainer = Panel,
        ),
        content = content
    )
}
