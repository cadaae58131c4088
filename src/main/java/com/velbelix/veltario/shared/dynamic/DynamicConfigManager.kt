/*
 * Keeps the app's server-driven configuration in a StateFlow and turns config strings into Compose
 * colors and icons. On first access the flow is seeded from a JSON copy in AppStorage, or from
 * DynamicConfigData defaults when nothing parses. syncConfig then fetches the channel's config
 * through ApiClient on a background coroutine, publishes it to the flow, rewrites the cached JSON
 * and passes the active icon alias to DynamicIconManager. parseColor and resolveIcon fall back to
 * a default color or icon instead of throwing.
 */
package com.velbelix.veltario.shared.dynamic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MilitaryTech
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material.icons.rounded.Work
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.velbelix.veltario.getAppBuildChannel
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.DynamicConfigData
import com.velbelix.veltario.shared.storage.AppStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

object DynamicConfigManager {
    /**
     * Each syncConfig call launches its own coroutine here, so overlapping calls run independently
     * and whichever finishes last sets the value.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    // Must be initialized before _dynamicConfig, whose initializer decodes the cached config with it
    private val json = Json {
        // Unknown fields from the server or an older cache are skipped rather than failing the
        // decode.
        ignoreUnknownKeys = true
        isLenient = true
        // A null or unknown value for a field that has a default is replaced by that default
        // instead of throwing.
        coerceInputValues = true
    }
    
    /**
     * Seeded synchronously from storage on first access, so collectors see the cached config
     * before any sync completes.
     */
    private val _dynamicConfig = MutableStateFlow(loadCachedConfig())
    val dynamicConfig: StateFlow<DynamicConfigData> = _dynamicConfig.asStateFlow()

    /**
     * A const val is inlined at compile time, so loadCachedConfig can use it during initialization
     * even though it is declared below _dynamicConfig.
     */
    private const val KEY_CACHED_DYNAMIC_CONFIG = "cached_mobile_dynamic_config_json"

    /**
     * Fetches the dynamic config for the given channel in the background
     * and caches it in AppStorage for the next start.
     */
    fun syncConfig(channel: String = getAppBuildChannel()) {
        scope.launch {
            try {
                println("DynamicConfigManager: syncing config for channel: $channel")
                val res = ApiClient.getDynamicConfig(channel = channel)
                // Both conditions must hold; otherwise the flow keeps its previous value.
                if (res.success && res.data != null) {
                    println("DynamicConfigManager: sync succeeded with ${res.data.pointers.size} pointers")
                    // Published before caching, so if encoding or the storage write throws, the UI
                    // still has the new config and only the cache is stale.
                    _dynamicConfig.value = res.data
                    
                    // Cache the config
                    val serialized = json.encodeToString(DynamicConfigData.serializer(), res.data)
                    // Read back by loadCachedConfig on the next start, using the same Json
                    // settings.
                    AppStorage.setString(KEY_CACHED_DYNAMIC_CONFIG, serialized)

                    // Apply the icon alias from the config
                    DynamicIconManager.applyIconAlias(res.data.active_icon_alias)
                } else {
                    println("DynamicConfigManager: sync response not success: ${res.error}")
                }
            } catch (e: Exception) {
                // Network or decode failures are only logged; the flow keeps its last value.
                println("DynamicConfigManager: sync error: ${e.message}")
            }
        }
    }

    private fun loadCachedConfig(): DynamicConfigData {
        // A missing key yields the blank default, which skips decoding and returns defaults.
        val raw = AppStorage.getString(KEY_CACHED_DYNAMIC_CONFIG, "")
        if (raw.isNotBlank()) {
            try {
                // Corrupt or incompatible JSON throws here and falls through to the defaults
                // below.
                return json.decodeFromString(DynamicConfigData.serializer(), raw)
            } catch (e: Exception) {
                // Ignore parse error, return standard defaults below
            }
        }
        return DynamicConfigData()
    }

    /**
     * Parses an RGB or ARGB hex string (optional '#') into a Color, falling back to defaultColor.
     */
    fun parseColor(hex: String, defaultColor: Color = Color(0xFF0F766E)): Color {
        return try {
            // Only one leading '#' is removed, after surrounding whitespace is trimmed.
            val cleanHex = hex.trim().removePrefix("#")
            when (cleanHex.length) {
                // Six digits get full alpha: "0F766E" becomes 0xFF000000 or 0x0F766E = 0xFF0F766E,
                // which is opaque.
                6 -> Color(0xFF000000 or cleanHex.toLong(16))
                // Eight digits are read as AARRGGBB, so "800F766E" keeps alpha 0x80; short forms
                // like "FFF" hit the else branch.
                8 -> Color(cleanHex.toLong(16))
                else -> defaultColor
            }
        } catch (e: Exception) {
            // Non-hex characters make toLong throw, which lands here.
            defaultColor
        }
    }

    /**
     * Maps an icon key from the config to a rounded Material icon; unknown keys map to Widgets.
     */
    fun resolveIcon(name: String): ImageVector {
        // Matching ignores case and surrounding spaces, so " Dashboard" resolves like "dashboard".
        // Several keys share an icon, e.g. "support" and "chat" both give Chat.
        return when (name.lowercase().trim()) {
            "trending_up", "analytics" -> Icons.Rounded.TrendingUp
            "trophy", "quest", "military_tech", "games" -> Icons.Rounded.MilitaryTech
            "visits", "explore" -> Icons.Rounded.Explore
            "attendance", "punch", "fingerprint" -> Icons.Rounded.Fingerprint
            "leave", "leaves", "calendar", "event_busy" -> Icons.Rounded.EventBusy
            "claims", "receipt_long", "expense" -> Icons.Rounded.ReceiptLong
            "profile", "account", "person" -> Icons.Rounded.Person
            "chat", "message" -> Icons.Rounded.Chat
            "approvals", "approval", "check", "fact_check" -> Icons.Rounded.FactCheck
            "task", "tasks", "task_alt" -> Icons.Rounded.TaskAlt
            "support" -> Icons.Rounded.Chat
            "project", "folder", "work" -> Icons.Rounded.Work
            "team", "groups" -> Icons.Rounded.Groups
            "notifications", "bell", "alarm" -> Icons.Rounded.Notifications
            "home", "dashboard" -> Icons.Rounded.Dashboard
            "security", "verified" -> Icons.Rounded.Security
            "lock", "lock_clock" -> Icons.Rounded.Lock
            "badge", "id_card" -> Icons.Rounded.Badge
            "qr_code_scanner", "scanner", "kiosk" -> Icons.Rounded.QrCodeScanner
            "gps", "sales" -> Icons.Rounded.Explore
            else -> Icons.Rounded.Widgets
        }
    }
}
