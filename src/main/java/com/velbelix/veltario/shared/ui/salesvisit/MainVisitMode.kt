package com.velbelix.veltario.shared.ui.salesvisit

/**
 * Top-level selector between the two visit flows.
 */
enum class MainVisitMode(val title: String, val subtitle: String) {
    /**
     * Each mode carries its own title and subtitle as display text.
     */
    FIELD_VISITS("Field Visits Register", "Commercial Suite & Site Intelligence"),
    EXPO_SCANNER("Expo Card Scanner", "Instant Booth Card OCR & Lead Capture")
}
