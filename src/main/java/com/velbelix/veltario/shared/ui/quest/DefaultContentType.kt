/*
 * Holds a content-type function that returns null for every item.
 */
package com.velbelix.veltario.shared.ui.quest

private val DefaultContentType: (Any?) -> Nothing? = { null }
