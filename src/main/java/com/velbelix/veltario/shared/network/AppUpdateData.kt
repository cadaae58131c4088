/*
 * Holds an app update response: whether an update exists or is forced, version name and codes,
 * download details, checksum, notes and past versions. Every property has a default, so decoding
 * still succeeds when a key is absent.
 */
package com.velbelix.veltario.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateData(
    val has_update: Boolean = false,
    val is_force_update: Boolean = false,
    val channel: String = "production",
    val latest_version: String = "1.0.0",
    val latest_version_code: Int = 1,
    val min_required_version_code: Int = 1,
    val download_url: String = "https://erp.vendor.example/downloads/VeltaRio.apk",
    val package_type: String = "bundle",
    val file_size_bytes: Long = 0L,
    val checksum_sha256: String = "",
    val release_notes: String = "",
    val release_date: String = "",
    val history: List<AppVersionHistoryItem> = emptyList()
)
