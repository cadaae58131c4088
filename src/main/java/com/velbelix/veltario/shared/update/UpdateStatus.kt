package com.velbelix.veltario.shared.update

import com.velbelix.veltario.shared.network.AppUpdateData

/**
 * Update process status.
 */
sealed class UpdateStatus {
    /** No update check in progress. */
    object Idle : UpdateStatus()

    /** Checking for updates. */
    object Checking : UpdateStatus()

    /** A new version is available but not yet downloaded. */
    data class Available(val updateData: AppUpdateData) : UpdateStatus()

    /** Download in progress. */
    data class Downloading(
        val updateData: AppUpdateData,
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedText: String = ""
    ) : UpdateStatus()

    /** Update downloaded, waiting to be installed. */
    data class Downloaded(
        val updateData: AppUpdateData,
        val filePath: String
    ) : UpdateStatus()

    /** Installation triggered. */
    data class Installing(val updateData: AppUpdateData) : UpdateStatus()

    /** Error occurred. */
    data class Error(
        val message: String,
        val updateData: AppUpdateData? = null
    ) : UpdateStatus()
}
