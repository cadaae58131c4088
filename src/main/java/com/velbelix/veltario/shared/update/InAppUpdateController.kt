/*
 * Tracks one in-app update through its states: available, downloading, downloaded, installing or
 * failed. It also tracks whether the full modal or the smaller banner is visible. Callers show the
 * modal with startUpdateFlow, start a download, and may move the progress into the banner with
 * dismissModalToBackground. The download coroutine writes progress and the final Downloaded or
 * Error state into a shared status flow. installDownloadedPackage acts only once that flow holds
 * Downloaded.
 */
package com.velbelix.veltario.shared.update

import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AppUpdateData
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coordinates background download and installation of in-app updates.
 */
object InAppUpdateController {

    /**
     * Coroutines start on the main dispatcher, so every write to the status flow happens there,
     * including writes from the progress callback.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds the only running download, which lets startDownload refuse to start a second one.
     */
    private var downloadJob: Job? = null

    private val _updateStatus = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val updateStatus: StateFlow<UpdateStatus> = _updateStatus.asStateFlow()

    /**
     * Both visibility flags are public and mutable, so UI code can set them without going through
     * this object.
     */
    val isModalVisible: MutableStateFlow<Boolean> = MutableStateFlow(false)

    val isBannerVisible: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** Shows the update modal, marking the update as available unless a download is already under way */
    fun startUpdateFlow(updateData: AppUpdateData) {
        // Showing the modal again during or after a download keeps the current status, so progress
        // and the saved file path are not lost.
        if (_updateStatus.value !is UpdateStatus.Downloading && 
            _updateStatus.value !is UpdateStatus.Downloaded) {
            _updateStatus.value = UpdateStatus.Available(updateData)
        }
        isModalVisible.value = true
        isBannerVisible.value = false
    }

    /** Dismisses the modal and pins download progress to a floating banner */
    fun dismissModalToBackground() {
        isModalVisible.value = false
        // Hiding the modal while the update is only Available or Error shows no banner, so nothing
        // stays on screen.
        if (_updateStatus.value is UpdateStatus.Downloading || 
            _updateStatus.value is UpdateStatus.Downloaded) {
            isBannerVisible.value = true
        }
    }

    /** Re-opens the dialogue from the status banner */
    fun reopenModal() {
        isBannerVisible.value = false
        isModalVisible.value = true
    }

    /** Starts downloading the update package unless a download is already running */
    fun startDownload(updateData: AppUpdateData) {
        // A job that has finished or been cancelled is not active, so a retry after an Error or a
        // cancel can start a new download.
        if (downloadJob?.isActive == true) return

        val rawUrl = updateData.download_url.trim()
        val absoluteUrl = when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> {
                rawUrl
                    .replace("192.168.0.80", ApiClient.currentHost)
                    .replace("127.0.0.1", ApiClient.currentHost)
                    .replace("localhost", ApiClient.currentHost)
            }
            rawUrl.startsWith("/") -> "http://${ApiClient.currentHost}/VeltaRio/public$rawUrl"
            rawUrl.isNotBlank() -> "http://${ApiClient.currentHost}/VeltaRio/public/$rawUrl"
            else -> ApiClient.downloadUrl
        }
        // Progress starts at 0.01 so the UI shows a download in progress before the first callback
        // arrives.
        _updateStatus.value = UpdateStatus.Downloading(updateData, 0.01f, 0L, updateData.file_size_bytes)

        downloadJob = scope.launch {
            var lastTimeMark = TimeSource.Monotonic.markNow()
            var lastDownloadedBytes = 0L
            var currentSpeedFormatted = ""

            val filePath = PlatformUpdateEngine.downloadUpdate(
                url = absoluteUrl,
                versionCode = updateData.latest_version_code,
                onProgress = { progress, downloaded, total ->
                    // Throttle speed calculations to every 600ms
                    val elapsed = lastTimeMark.elapsedNow()
                    if (elapsed >= 600.toDuration(DurationUnit.MILLISECONDS)) {
                        // For example, 1,228,800 new bytes over 600 ms gives 2,048,000 B/s, which
                        // formatSpeed shows as "1.9 MB/s". Between samples, the last speed text is
                        // reused.
                        val bytesDiff = (downloaded - lastDownloadedBytes).coerceAtLeast(0L)
                        val elapsedMs = elapsed.inWholeMilliseconds.coerceAtLeast(1L)
                        val speed = (bytesDiff * 1000L) / elapsedMs
                        
                        currentSpeedFormatted = formatSpeed(speed)
                        lastTimeMark = TimeSource.Monotonic.markNow()
                        lastDownloadedBytes = downloaded
                    }
                    
                    _updateStatus.value = UpdateStatus.Downloading(
                        updateData = updateData,
                        progress = progress,
                        downloadedBytes = downloaded,
                        totalBytes = total,
                        speedText = currentSpeedFormatted
                    )
                }
            )

            // A null path from the engine is the only failure signal, and it becomes an Error that
            // keeps updateData so the download can be retried.
            if (filePath != null) {
                _updateStatus.value = UpdateStatus.Downloaded(updateData, filePath)
                // If the modal is already open, no banner appears, so only one of the two is
                // shown.
                if (!isModalVisible.value) {
                    isBannerVisible.value = true
                }
            } else {
                _updateStatus.value = UpdateStatus.Error(
                    message = "Failed to download in-app package. Please retry.",
                    updateData = updateData
                )
            }
        }
    }

    /** Cancels active download */
    fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        // Only a Downloading status goes back to Available. Downloaded or Error states stay as
        // they are.
        val currentStatus = _updateStatus.value
        if (currentStatus is UpdateStatus.Downloading) {
            _updateStatus.value = UpdateStatus.Available(currentStatus.updateData)
        }
    }

    /** Hands the downloaded package to the platform installer, reverting to Downloaded if that fails */
    fun installDownloadedPackage() {
        val currentStatus = _updateStatus.value
        // In any state other than Downloaded, this call does nothing.
        if (currentStatus is UpdateStatus.Downloaded) {
            _updateStatus.value = UpdateStatus.Installing(currentStatus.updateData)
            val success = PlatformUpdateEngine.installUpdate(currentStatus.filePath)
            if (!success) {
                _updateStatus.value = UpdateStatus.Downloaded(currentStatus.updateData, currentStatus.filePath)
            }
        }
    }

    /** Formats download speed */
    private fun formatSpeed(bytesPerSec: Long): String {
        // Values are cut off, not rounded. For example, 1,600 B/s gives "1 KB/s".
        if (bytesPerSec <= 0) return ""
        val kb = bytesPerSec / 1024.0
        val mb = kb / 1024.0
        return when {
            mb >= 1.0 -> "${(mb * 10).toInt() / 10.0} MB/s"
            kb >= 1.0 -> "${kb.toInt()} KB/s"
            else -> "$bytesPerSec B/s"
        }
    }

    /**
     * Like formatSpeed, this cuts off to one decimal. For example, 1,572,864 bytes gives "1.5 MB",
     * and anything under 0.1 MB shows as "0.0 MB".
     */
    fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 MB"
        val mb = bytes / (1024.0 * 1024.0)
        return "${(mb * 10).toInt() / 10.0} MB"
    }
}
