/*
 * Immutable value holding one approval option's position, id and descriptive text.
 */
package com.velbelix.veltario.shared.voice

data class AssistantApprovalOption(
    val index: Int,
    val id: Int,
    val type: String,
    val employeeName: String,
    val summary: String,
    val details: String,
)
