/*
 * Fetches permissions for a role and employee, returns the decoded response, and on success copies
 * the returned role name and permissions into the cached current user.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun fetchUserPermissions(roleId: Int, employeeId: Int): UserPermissionsResponse {
    val response: HttpResponse = ApiClient.client.get(ApiClient.getUrl("mobile/user-permissions")) {
        parameter("role_id", roleId)
        parameter("employee_id", employeeId)
    }

    val responseText: String = response.bodyAsText()
    // Unknown keys are ignored, so extra server fields don't break decoding.
    val json = Json { ignoreUnknownKeys = true }
    val result: UserPermissionsResponse = json.decodeFromString(responseText)

    // Update cached currentUser with latest role name and permissions from this response
    val permissionsData = result.data
    // On failure the cache is left unchanged.
    if (result.success && permissionsData != null) {
        val role = permissionsData.role_name
        val perms = permissionsData.permissions
        // No user is created here: if none is cached, the permissions are only returned, not
        // stored.
        if (ApiClient.currentUser != null) {
            ApiClient.currentUser = ApiClient.currentUser?.copy(
                role_name = role,
                permissions = perms
            )
        }
    }

    return result
}
