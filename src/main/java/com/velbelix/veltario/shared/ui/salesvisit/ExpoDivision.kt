/*
 * Expo divisions, each pairing display text with a theme color and a badge background color.
 */
package com.velbelix.veltario.shared.ui.salesvisit

import androidx.compose.ui.graphics.Color

/**
 * Divisions exhibiting at the expo.
 */
enum class ExpoDivision(
    val code: String,
    val title: String,
    val subtitle: String,
    val icon: String,
    val themeColor: Color,
    val badgeBg: Color
) {
    /**
     * Each code string matches its constant name, so valueOf(code) resolves it.
     */
    CLEANTECH("CLEANTECH", "CleanTech", "Cleanroom • HVAC • Solar • EPC", "", Color(0xFF00332C), Color(0xFFECFDF5)),
    PHARMA("PHARMA", "PharmaTech", "API • Biotech • Formulations", "", Color(0xFF1E1B4B), Color(0xFFEEF2FF))
}
