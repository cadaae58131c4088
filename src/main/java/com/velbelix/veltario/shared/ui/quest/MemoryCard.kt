/*
 * File-private card state in which the flipped and matched flags both start false.
 */
package com.velbelix.veltario.shared.ui.quest

private data class MemoryCard(
    val id: Int,
    val symbol: String,
    val isFlipped: Boolean = false,
    val isMatched: Boolean = false
)
