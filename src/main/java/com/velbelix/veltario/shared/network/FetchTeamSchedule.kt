package com.velbelix.veltario.shared.network

import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.Json

/**
 * Fetch the team leave schedule from
 * `GET /hrm/leaves/team-schedule`.
 *
 * @param departmentId optional department filter, sent only when positive
 * @param month optional month filter, sent trimmed when not blank
 */
suspend fun getTeamSchedule(
    departmentId: Int? = null,
    month: String? = null,
): TeamScheduleResponse {
    val params = buildList {
        // Zero or negative ids are dropped, so they mean no department filter.
        if (departmentId != null && departmentId > 0) {
            add("department_id=$departmentId")
        }
        if (!month.isNullOrBlank()) {
            // Trimmed and percent-encoded because the query string is assembled by hand.
            add("month=${month.trim().encodeURLParameter()}")
        }
    }
    val qs = if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
    val client = ApiClient.client
    val url = ApiClient.getUrl("hrm/leaves/team-schedule$qs")
    val response = client.request(url) {
        method = HttpMethod.Get
    }
    if (response.status != HttpStatusCode.OK) {
        // A non-200 status becomes success=false with the status code as its error, and the body is
        // not decoded.
        return TeamScheduleResponse(
            success = false,
            error = "HTTP ${response.status.value}",
        )
    }
    val body = response.bodyAsText()
    val json = Json { ignoreUnknownKeys = true }
    return json.decodeFromString<TeamScheduleResponse>(body)
}
