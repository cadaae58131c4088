/*
 * Registers a face embedding for an employee through the kiosk endpoint, authorised by an admin
 * PIN, and decodes the reply as KioskRegisterResponse.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun registerFaceProfile(
    employeeId: Int,
    embedding: List<Float>,
    adminPin: String,
    deviceUid: String,
    registeredDevice: String,
    faceImage: String?
): KioskRegisterResponse {
    val body = KioskRegisterRequest(
        employee_id = employeeId,
        embedding = embedding,
        admin_pin = adminPin,
        device_uid = deviceUid,
        registered_device = registeredDevice,
        face_image = faceImage
    )
    
    val responseText = ApiClient.client.post(ApiClient.getUrl("hrm/kiosk/register-face")) {
        setBody(body)
    }.bodyAsText()
    
    // The HTTP status is not checked, so any body, including an error body, is decoded here, and a
    // body that does not match throws.
    return Json { ignoreUnknownKeys = true }.decodeFromString<KioskRegisterResponse>(responseText)
}
