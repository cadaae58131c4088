/*
 * Asks the API client for the fastest server and stores it in activeServer, with isPingingServer
 * raised around the call.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient

internal suspend fun loginScreenDetectServer(
    isPingingServer: MutableState<Boolean>,
    activeServer: MutableState<String>
) {
    isPingingServer.value = true
    val server = ApiClient.detectFastestServer()
    activeServer.value = server
    isPingingServer.value = false
}
