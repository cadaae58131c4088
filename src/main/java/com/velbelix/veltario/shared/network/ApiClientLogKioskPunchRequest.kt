/*
 * Posts one kiosk attendance punch to the hrm/kiosk/punch endpoint and parses the reply text as a
 * KioskPunchResponse, ignoring unknown keys.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun logKioskPunchRequest(
    employeeId: Int,
    deviceUid: String,
    kioskName: String,
    punchType: String,
    confidence: Float,
    branchId: Int?
): KioskPunchResponse {
    // Numbers are sent as strings. For example, confidence 0.92f becomes "0.92", and a null
    // branchId stays null.
    val req = KioskPunchRequest(
        employeeId.toString(),
        deviceUid,
        kioskName,
        punchType,
        confidence.toString(),
        branchId?.toString()
    )
    return ApiClient.client.post(ApiClient.getUrl("hrm/kiosk/punch")) {
        setBody(req)
    }.bodyAsText().let { Json { ignoreUnknownKeys = true }.decodeFromString<KioskPunchResponse>(it) }
}
