/*
 * Asks the production app-version endpoint whether an update exists for the given platform and
 * installed version code, and returns the decoded AppUpdateResponse.
 */
package com.velbelix.veltario.shared.network

import com.velbelix.veltario.appPackageName
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json

suspend fun checkAppUpdateRequest(platform: String, currentVersionCode: Int): AppUpdateResponse {
    val pkg = appPackageName
    val client = ApiClient.client
    val urlString = ApiClient.getUrl("mobile/app-version/prod")
    
    val response = client.request(urlString) {
        parameter("platform", platform)
        parameter("current_version_code", currentVersionCode)
        parameter("channel", "production")
        // A blank package name is left out entirely rather than sent as an empty parameter.
        if (pkg.isNotBlank()) {
            parameter("package_name", pkg)
        }
        method = HttpMethod.Get
    }
    
    // Extra fields in the reply are ignored during decoding.
    return Json { ignoreUnknownKeys = true }
        .decodeFromString<AppUpdateResponse>(response.bodyAsText())
}
