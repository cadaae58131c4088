/*
 * Serializable record for one app release in a version history list.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON that omits a field still decode; version_code and is_critical fall back to
 * zero.
 */
@Serializable
data class AppVersionHistoryItem(
    val version: String = "",
    val version_code: Int = 0,
    val release_title: String? = null,
    val release_notes: String? = null,
    val release_date: String? = null,
    val is_critical: Int = 0
)
