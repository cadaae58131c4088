package com.velbelix.veltario.shared.dynamic

import android.content.ComponentName
import android.content.pm.PackageManager

import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.storage.AppStorage

object DynamicIconManager {
    private const val KEY_LAST_APPLIED_ICON = "dynamic_active_icon_alias"

    // All launcher aliases
    private val ALL_LAUNCHER_ALIASES = listOf(
        "MainActivityDefault",
        "MainActivityFestival",
        "MainActivityDark",
        "MainActivitySale",
        "MainActivityCleanTech",
        "MainActivityPharma",
        "MainActivityCustom"
    )

    /**
     * Resets the Home Screen icon to the default on Android runtime:
     * enables the main activity and disables every launcher alias via
     * PackageManager.setComponentEnabledSetting, whatever alias is requested.
     */
    fun applyIconAlias(aliasName: String) {
        // Without an application context this returns before touching any component or storage.
        val context = androidApplicationContext ?: return
        try {
            val packageManager = context.packageManager
            val packageName = context.packageName

            // 1. Enable the main activity component
            val mainComp = ComponentName(packageName, "$packageName.MainActivity")
            // The main activity is enabled before any alias is disabled, so there is no point at
            // which all of these components are off.
            try {
                packageManager.setComponentEnabledSetting(
                    mainComp,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (_: Exception) {}

            // 2. Disable all aliases
            for (alias in ALL_LAUNCHER_ALIASES) {
                try {
                    val comp = ComponentName(packageName, "$packageName.$alias")
                    // DONT_KILL_APP keeps the running process alive while component state changes.
                    packageManager.setComponentEnabledSetting(
                        comp,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                } catch (e: Exception) {
                    // Ignore missing components if app lacks them
                }
            }

            // Stores the default because every alias has just been disabled, whatever aliasName
            // was.
            AppStorage.setString(KEY_LAST_APPLIED_ICON, "MainActivityDefault")
        } catch (e: Exception) {
            // Any other failure is only logged and never reaches the caller.
            println("DynamicIconManager: ${e.message}")
        }
    }

    /**
     * Returns the active launcher icon alias.
     */
    fun getActiveIconAlias(): String {
        return "MainActivityDefault"
    }
}
