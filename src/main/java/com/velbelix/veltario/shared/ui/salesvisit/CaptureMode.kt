package com.velbelix.veltario.shared.ui.salesvisit

/**
 * Collection modes for CRM capturing.
 */
enum class CaptureMode(val title: String) {
    /**
     * Title holds the display label; the enum name identifies the mode.
     */
    CARD_SCAN("Smart Card OCR"),
    FAST_ENTRY("Fast Manual Log")
}
