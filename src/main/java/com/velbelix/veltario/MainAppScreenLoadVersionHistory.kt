/*
 * Fetches the app's version history into versionHistoryList, with loadingHistory raised while the
 * fetch runs.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AppVersionHistoryItem

internal suspend fun mainAppScreenLoadVersionHistory(
    loadingHistory: MutableState<Boolean>,
    versionHistoryList: MutableState<List<AppVersionHistoryItem>>
) {
    loadingHistory.value = true
    try {
        val history = ApiClient.fetchAppVersionHistory()
        // An empty result or any thrown error keeps the previous list, and the flag below is still
        // cleared.
        if (history.isNotEmpty()) {
            versionHistoryList.value = history
        }
    } catch (_: Throwable) {
    }
    loadingHistory.value = false
}
