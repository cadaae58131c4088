package com.velbelix.veltario.shared.ui.quest

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient

/**
 * Creates an online chess match on the server and, on success, stores its code and
 * makes this player white.
 */
internal suspend fun createChessMatch(
    isCreatingMatch: MutableState<Boolean>,
    currentMatchCode: MutableState<String>,
    myPlayerColor: MutableState<Char>,
    isOnlineMatchActive: MutableState<Boolean>,
    onlineMatchStatusMsg: MutableState<String>
) {
    isCreatingMatch.value = true
    val res = ApiClient.createChessMatch()
    // A blank match code counts as failure, so nothing changes and no status message is set.
    if (res.success && !res.match_code.isNullOrBlank()) {
        currentMatchCode.value = res.match_code
        myPlayerColor.value = 'w'
        isOnlineMatchActive.value = true
        onlineMatchStatusMsg.value = "Match code ready: ${res.match_code}"
    }
    // Runs whether or not creation succeeded, so the flag clears after a rejected request.
    isCreatingMatch.value = false
}
