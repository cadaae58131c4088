package com.velbelix.veltario

import androidx.compose.runtime.MutableState

import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AppVersionHistoryItem

/** Loads the app version history; failures are ignored and the current list is kept. */
suspend fun loadAppVersionHistory(
    loadingHistory: MutableState<Boolean>,
    versionHistoryList: MutableState<List<AppVersionHistoryItem>>
) {
    loadingHistory.value = true
    runCatching {
        val history = ApiClient.fetchAppVersionHistory()
        if (history.isNotEmpty()) versionHistoryList.value = history
    }
    loadingHistory.value = false
}
