package com.velbelix.veltario.shared

import android.app.Activity
import android.content.Context

/** Application context, set by MainActivity before any storage use (AppStorage caches its prefs). */
var androidApplicationContext: Context? = null

/** The activity in front, set and cleared by MainActivity. */
var currentActivity: Activity? = null

/** Asks the user for the microphone and answers whether it was granted; set by MainActivity. */
var audioPermissionRequestTrigger: (((Boolean) -> Unit) -> Unit)? = null
