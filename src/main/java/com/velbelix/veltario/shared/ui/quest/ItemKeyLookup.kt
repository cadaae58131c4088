package com.velbelix.veltario.shared.ui.quest

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    /**
     * Index must lie within items; otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
