/*
 * Enumerates the four states the engine can be in: idle, listening, thinking and speaking.
 */
package com.velbelix.veltario.shared.ui.assistant

// ─── Engine state ───────────────────────────────────────────────────────────

enum class SophiaEngineState {
    IDLE,
    LISTENING,
    THINKING,
    SPEAKING,
}
