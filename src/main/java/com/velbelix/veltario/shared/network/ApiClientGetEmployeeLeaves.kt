/*
 * Loads an employee's leave history and returns only the data list of the decoded response.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

internal suspend fun fetchEmployeeLeaves(id: Int): List<LeaveApplication> {
        val url = ApiClient.getUrl("hrm/leaves/history")
        val response = ApiClient.client.get(url) {
            parameter("employee_id", id)
        }
        // The status is not checked, so a body that does not match EmployeeLeavesResponse throws
        // while decoding.
        val body = response.bodyAsText()
        val json = Json { ignoreUnknownKeys = true }
        return json.decodeFromString<EmployeeLeavesResponse>(body).data
    }
