/*
 * Defines the app's fixed palette as top-level Compose Color values, written as 0xAARRGGBB
 * literals and grouped by role. Theme.kt copies many of them into the Material light color scheme,
 * and the rest are read only by direct reference from composables. Some values are aliases of
 * others, so editing the source value also changes its aliases, while a value that only repeats
 * the same literal does not change with it.
 */
package com.velbelix.veltario.shared.theme

import androidx.compose.ui.graphics.Color

// ── Surface & Background ──

val Surface = Color(0xFFFFFFFF)
/**
 * SurfaceDim, SurfaceBright and the SurfaceContainer family are not passed to lightColorScheme in
 * Theme.kt, so MaterialTheme.colorScheme keeps the library defaults for those roles and code must
 * use these vals directly.
 */
val SurfaceDim = Color(0xFFF1F5F9)
val SurfaceBright = Color(0xFFFFFFFF)
val SurfaceContainerLowest = Color(0xFFFFFFFF)
val SurfaceContainerLow = Color(0xFFF8FAFC)
val SurfaceContainer = Color(0xFFF1F5F9)
val SurfaceContainerHigh = Color(0xFFE2E8F0)
val SurfaceContainerHighest = Color(0xFFCBD5E1)

val Background = Color(0xFFF8FAFC)
val OnBackground = Color(0xFF0F172A)
val OnSurface = Color(0xFF0F172A)
val OnSurfaceVariant = Color(0xFF64748B)
val InverseSurface = Color(0xFF0F172A)
val InverseOnSurface = Color(0xFFF8FAFC)
val Outline = Color(0xFF94A3B8)
/**
 * OutlineVariant has the same literal as BorderColor and SurfaceContainerHigh, but each is a
 * separate val, so changing one leaves the others as they are.
 */
val OutlineVariant = Color(0xFFE2E8F0)

// ── Borders ──

val BorderColor = Color(0xFFE2E8F0)

// ── Primary (Dark Green) ──

val Primary = Color(0xFF0D5C3A)
val OnPrimary = Color(0xFFFFFFFF)
val PrimaryContainer = Color(0xFFE6F4EA)
val OnPrimaryContainer = Color(0xFF0A4028)
val InversePrimary = Color(0xFF34D399)

// ── Secondary ──

val Secondary = Color(0xFF0284C7)
val OnSecondary = Color(0xFFFFFFFF)
val SecondaryContainer = Color(0xFFE0F2FE)
val OnSecondaryContainer = Color(0xFF0369A1)

// ── Tertiary ──

val Tertiary = Color(0xFF6366F1)
val OnTertiary = Color(0xFFFFFFFF)
val TertiaryContainer = Color(0xFFEEF2FF)
val OnTertiaryContainer = Color(0xFF4338CA)

// ── Error ──

val Error = Color(0xFFEF4444)
val OnError = Color(0xFFFFFFFF)
val ErrorContainer = Color(0xFFFEE2E2)
val OnErrorContainer = Color(0xFF991B1B)

// ── Warning ──

val Warning = Color(0xFFF59E0B)
val WarningContainer = Color(0xFFFEF3C7)
val OnWarningContainer = Color(0xFF92400E)

// ── Success ──

val Success = Color(0xFF10B981)
val SuccessContainer = Color(0xFFD1FAE5)
val OnSuccessContainer = Color(0xFF065F46)

// ── Status Badge Colors ──

val StatusInProgressBg = Color(0xFFEFF6FF)
/**
 * Each status pairs a light background with a darker text color, and none of these pairs is in the
 * color scheme.
 */
val StatusInProgressText = Color(0xFF1D4ED8)
val StatusUnderReviewBg = Color(0xFFFAF5FF)
val StatusUnderReviewText = Color(0xFF7E22CE)
val StatusCompletedBg = Color(0xFFECFDF5)
val StatusCompletedText = Color(0xFF047857)
val StatusBlockedBg = Color(0xFFFEF2F2)
val StatusBlockedText = Color(0xFFB91C1C)
val StatusOnHoldBg = Color(0xFFFFFBEB)
val StatusOnHoldText = Color(0xFFB45309)

// ── Fixed Colors ──

val PrimaryFixed = Color(0xFFA7F3D0)
val PrimaryFixedDim = Color(0xFF6EE7B7)
val OnPrimaryFixed = Color(0xFF064E3B)
val OnPrimaryFixedVariant = Color(0xFF047857)
val SecondaryFixed = Color(0xFFBAE6FD)
val SecondaryFixedDim = Color(0xFF7DD3FC)
val OnSecondaryFixed = Color(0xFF0C4A6E)
val OnSecondaryFixedVariant = Color(0xFF0284C7)
val TertiaryFixed = Color(0xFFC7D2FE)
val TertiaryFixedDim = Color(0xFFA5B4FC)
val OnTertiaryFixed = Color(0xFF312E81)
val OnTertiaryFixedVariant = Color(0xFF4338CA)

// ── Surface tint / container variations ──

val SurfaceTint = Primary
/**
 * SurfaceVariant repeats the literal of SurfaceDim and SurfaceContainer instead of aliasing them.
 */
val SurfaceVariant = Color(0xFFF1F5F9)

// ── Legacy aliases ──

val BrandGreen = Primary
/**
 * Only BrandGreen (Primary) and Gold (BrandGold) are aliases here; the rest repeat literals of
 * Success, InversePrimary, PrimaryContainer or Outline and do not follow edits to those values.
 */
val BrandDeepForest = Color(0xFF09291D)
val BrandForestAccent = Color(0xFF10B981)
val BrandMint = Color(0xFF34D399)
val BrandLightMint = Color(0xFFE6F4EA)
val AuthBackground = Color(0xFF09291D)
val BrandGold = Color(0xFFF59E0B)
val Gold = BrandGold
val GoldDark = Color(0xFFD97706)
val MutedGrey = Color(0xFF94A3B8)

// ── Neu color aliases ──

val NeuBackground = Background
val NeuShadowLight = Color(0xFFFFFFFF)
/**
 * The 0x08 alpha byte makes this shadow almost transparent, and its RGB part matches OnSurface.
 */
val NeuShadowDark = Color(0x080F172A)

// ── Premium gradient ──

val PremiumGradient: List<Color> = listOf(
    Color(0xFF09291D),
    Color(0xFF0D5C3A),
    Color(0xFF134E39)
)
