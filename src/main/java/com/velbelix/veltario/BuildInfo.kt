package com.velbelix.veltario

// Build values of this app. Constants, so the properties have no JVM getters and
// getAppBuildChannel() can sit beside appBuildChannel.
const val appVersionCode = 1
const val appVersionName = "1.0.0"
const val appBuildChannel = "production"
const val appPackageName = "com.velbelix.veltario"

fun isDevelopmentBuild(): Boolean = false

fun getAppBuildChannel(): String = appBuildChannel
