package com.velbelix.veltario.shared.ui.quest

/**
 * Maps a list index to the content type of the item at that index.
 */
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * Passes the element, not the index; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
