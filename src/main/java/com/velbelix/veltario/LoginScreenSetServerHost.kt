/*
 * Points the API client at the chosen host and copies the same value into activeServer.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState
import com.velbelix.veltario.shared.network.ApiClient

internal fun loginScreenSetServerHost(host: String, activeServer: MutableState<String>) {
    ApiClient.host = host
    activeServer.value = host
}
