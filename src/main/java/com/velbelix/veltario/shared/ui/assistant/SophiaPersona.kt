/*
 * Defines the three personas the assistant can take on, each bundling a key string, a display
 * title, a rounded Material icon, an accent colour, a glow colour and a one-line tagline for the
 * UI to style itself from. Each key equals its constant's name, so valueOf(key) maps a key
 * straight back to its persona.
 */
package com.velbelix.veltario.shared.ui.assistant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BusinessCenter
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.SelfImprovement
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// ─── Personas ────────────────────────────────────────────────────────────────

enum class SophiaPersona(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val accentColor: Color,
    val glowColor: Color,
    val tagline: String,
) {
    TEAMMATE(
        key        = "TEAMMATE",
        title      = "Teammate",
        icon       = Icons.Rounded.Groups,
        accentColor = Color(0xFF0D5C3A),
        glowColor   = Color(0xFF00E676),
        tagline    = "Friendly, collaborative & proactive",
    ),
    EXECUTIVE(
        key        = "EXECUTIVE",
        title      = "Executive",
        icon       = Icons.Rounded.BusinessCenter,
        accentColor = Color(0xFF1E293B),
        glowColor   = Color(0xFF06B6D4),
        tagline    = "Crisp, data-dense & KPI-driven",
    ),
    /**
     * This is the only persona whose title is not its name in title case, so any match on the
     * title must use "Zen Mentor".
     */
    ZEN(
        key        = "ZEN",
        title      = "Zen Mentor",
        icon       = Icons.Rounded.SelfImprovement,
        accentColor = Color(0xFF5B21B6),
        glowColor   = Color(0xFFA855F7),
        tagline    = "Calm, mindful & encouraging",
    ),
}
