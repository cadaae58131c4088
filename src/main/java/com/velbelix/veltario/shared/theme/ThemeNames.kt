package com.velbelix.veltario.shared.theme

// The lower-case names the screens import for the values in Color.kt and Type.kt.
val appTypography = AppTypography
val primary = Primary
val onPrimary = OnPrimary
val primaryContainer = PrimaryContainer
val onPrimaryContainer = OnPrimaryContainer
val secondary = Secondary
val secondaryContainer = SecondaryContainer
val surface = Surface
val surfaceContainerLow = SurfaceContainerLow
val background = Background
val onBackground = OnBackground
val onSurface = OnSurface
val onSurfaceVariant = OnSurfaceVariant
val outline = Outline
val borderColor = BorderColor
val errorContainer = ErrorContainer
val onErrorContainer = OnErrorContainer
val warning = Warning
val brandDeepForest = BrandDeepForest
// The text colours the quest rows name.
val TextPrimary = OnSurface
val TextSecondary = OnSurfaceVariant
