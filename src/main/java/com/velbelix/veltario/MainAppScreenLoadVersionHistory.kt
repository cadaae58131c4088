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
        val h = ApiClient.fetchAppVersionHistory()
        if (h.isNotEmpty()) {
            versionHistoryList.value = h
        }
    } catch (_: Throwable) {
    }
    loadingHistory.value = false
}
