/*
 * Loads the kiosk branch list with a GET through the shared ApiClient and returns a
 * KioskBranchesResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

suspend fun getKioskBranches(): KioskBranchesResponse {
    val url = ApiClient.getUrl("hrm/kiosk/branches")
    val response = ApiClient.client.get(url)
    // A status such as 401 yields success = false with error "HTTP 401"; only 200 leads on to
    // decoding, which skips unknown keys.
    if (response.status != HttpStatusCode.OK) {
        return KioskBranchesResponse(
            success = false,
            error = "HTTP ${response.status.value}",
        )
    }
    val body = response.bodyAsText()
    return Json { ignoreUnknownKeys = true }.decodeFromString<KioskBranchesResponse>(body)
}
