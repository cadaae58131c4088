/*
 * Builds the app's Material 3 theme from a light color scheme filled with values from Color.kt,
 * plus shape and typography scales. VeltaRioTheme hands all three to MaterialTheme, and
 * composables inside it read them through MaterialTheme.
 */
package com.velbelix.veltario.shared.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * This is the only scheme defined; any role not named here, such as the surface container family,
 * takes lightColorScheme's default.
 */
private val VeltaRioLightColorScheme: ColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = OnPrimaryContainer,
    inversePrimary = InversePrimary,
    secondary = Secondary,
    onSecondary = OnSecondary,
    secondaryContainer = SecondaryContainer,
    onSecondaryContainer = OnSecondaryContainer,
    tertiary = Tertiary,
    onTertiary = OnTertiary,
    tertiaryContainer = TertiaryContainer,
    onTertiaryContainer = OnTertiaryContainer,
    background = Background,
    onBackground = OnBackground,
    surface = Surface,
    onSurface = OnSurface,
    surfaceVariant = SurfaceVariant,
    onSurfaceVariant = OnSurfaceVariant,
    surfaceTint = SurfaceTint,
    inverseSurface = InverseSurface,
    inverseOnSurface = InverseOnSurface,
    error = Error,
    onError = OnError,
    errorContainer = ErrorContainer,
    onErrorContainer = OnErrorContainer,
    outline = Outline,
    outlineVariant = OutlineVariant
)

/**
 * Shared shape scale passed to the app theme.
 */
val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * It ignores the system dark mode setting and always applies the light scheme, and composables
 * outside it see MaterialTheme's own defaults instead.
 */
@Composable
fun VeltaRioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = VeltaRioLightColorScheme,
        shapes = AppShapes,
        typography = AppTypography,
        content = content
    )
}
