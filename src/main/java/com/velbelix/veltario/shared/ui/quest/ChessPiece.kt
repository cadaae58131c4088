/*
 * A board piece stored as two Chars, its type and its color.
 */
package com.velbelix.veltario.shared.ui.quest

data class ChessPiece(
    val type: Char,
    val color: Char
)
