package ru.rentara.camera.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * ARGB values: 0xFF at the top means fully opaque.
 */
val accent = Color(0xFFF2B134)
val teal = Color(0xFF1C6E7A)
val danger = Color(0xFFE5484D)
val ok = Color(0xFF3FB27F)
val muted = Color(0xFF9AA4AE)
val panel = Color(0xFF151A1F)
/** Light text, such as the back arrow of StandardScreen. */
val ink = Color(0xFFE8ECEF)
/**
 * Alpha 0x8C is about 55% black, which dims content behind overlays.
 */
val scrim = Color(0x8C000000)

@Composable
fun TwiTheme(content: @Composable () -> Unit) {
    // There is only a dark scheme. Background and surface share one colour, and both variant
    // surfaces use panel.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            onPrimary = Color(0xFF1B1300),
            secondary = teal,
            onSecondary = Color.White,
            background = Color(0xFF0B0E11),
            surface = Color(0xFF0B0E11),
            surfaceVariant = panel,
            error = danger,
            surfaceContainer = panel,
        ),
        content = content
    )
}
