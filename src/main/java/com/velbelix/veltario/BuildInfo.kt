package com.velbelix.veltario

// Build values of this app. Constants, so the properties have no JVM getters and
// getAppBuildChannel() can sit beside appBuildChannel.
const val appVersionCode = 262
const val appVersionName = "2.6.2"
const val appBuildChannel = "production"
const val appPackageName = "com.velbelix.veltario"

fun isDevelopmentBuild(): Boolean = false

fun getAppBuildChannel(): String = appBuildChannel
