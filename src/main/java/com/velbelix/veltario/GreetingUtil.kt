/*
 * Supplies the greeting text helper and a Platform whose default name includes the device's
 * Android SDK level.
 */
package com.velbelix.veltario

fun sayHello(to: String): String = "Hello, $to!"

class Platform(val name: String = "Android ${android.os.Build.VERSION.SDK_INT}")

fun getPlatform(): Platform = Platform()
