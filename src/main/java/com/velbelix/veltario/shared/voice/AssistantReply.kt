/*
 * Immutable reply pairing spoken and displayed text with a conversation stage.
 */
package com.velbelix.veltario.shared.voice

/**
 * Unless set, it keeps listening, lists no tasks or chips and does not finish.
 */
data class AssistantReply(
    val textToSpeak: String,
    val displayMessage: String,
    val stage: ConversationStage,
    val tasks: List<AssistantTaskOption> = emptyList(),
    val quickChips: List<String> = emptyList(),
    val shouldKeepListening: Boolean = true,
    val shouldFinishConversation: Boolean = false,
)
