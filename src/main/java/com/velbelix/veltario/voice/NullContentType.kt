package com.velbelix.veltario.voice

// Default content type for list items: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, including null items, whatever their value.
     */
    override fun invoke(it: Any?): Nothing? = null
}
