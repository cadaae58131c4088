/*
 * Requests version history for a platform and channel, adding the package name when one is set,
 * and decodes the JSON body into a list of history items.
 */
package com.velbelix.veltario.shared.network

import com.velbelix.veltario.appPackageName
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun fetchAppVersionHistory(platform: String, channel: String): List<AppVersionHistoryItem> {
    val packageName = appPackageName

    val response: HttpResponse = ApiClient.client.get(ApiClient.getUrl("mobile/app-version/history")) {
        parameter("platform", platform)
        parameter("channel", channel)
        if (packageName.isNotBlank()) {
            parameter("package_name", packageName)
        }
    }

    val responseText: String = response.bodyAsText()
    // Extra server fields are skipped, but a body missing required fields still throws.
    val parser = Json { ignoreUnknownKeys = true }
    val parsed: AppVersionHistoryResponse = parser.decodeFromString(responseText)
    return parsed.data
}
