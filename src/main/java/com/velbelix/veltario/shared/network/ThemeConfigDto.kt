package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

// Theme colours and optional festive greeting
@Serializable
data class ThemeConfigDto(
    val primary_color: String = "#0F766E",
    val secondary_color: String = "#0D9488",
    val accent_color: String = "#10B981",
    val card_bg: String = "#FFFFFF",
    val is_festive_enabled: Boolean = false,
    val festive_greeting: String = ""
)
