package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

// ── Splash / Intro animation configuration ───────────────────────────────────

@Serializable
data class SplashConfigDto(
    val type: String = "default",
    val media_url: String = "",
    val last_frame_url: String = "",
    val bg_color: String = "#04120C",
    val gradient_start: String = "#04120C",
    val gradient_end: String = "#062B1D",
    val tagline: String = "VeltaRio Enterprise",
    val subtext: String = "Mobile Operations Hub",
    val duration_ms: Int = 4000,
    val hold_last_frame_ms: Int = 1500,
)
