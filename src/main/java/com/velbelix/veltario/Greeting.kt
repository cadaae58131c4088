/*
 * Builds a greeting addressed to the current platform's name.
 */
package com.velbelix.veltario

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
