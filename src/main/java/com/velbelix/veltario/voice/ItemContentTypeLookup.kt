package com.velbelix.veltario.voice

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type may be null, for example when NullContentType is the mapping.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
