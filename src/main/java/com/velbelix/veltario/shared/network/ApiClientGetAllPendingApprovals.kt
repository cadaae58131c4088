package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun ApiClient.getAllPendingApprovals(): List<LeaveApplication> {
    val url = getUrl("hrm/leaves/pending/all")

    val response = client.get(url)
    val responseBody: String = response.bodyAsText()

    // Extra fields in the response are skipped. The status is not checked, so a body that doesn't
    // fit throws.
    val json = Json {
        ignoreUnknownKeys = true
    }
    val result: EmployeeLeavesResponse = json.decodeFromString(responseBody)

    return result.data
}
