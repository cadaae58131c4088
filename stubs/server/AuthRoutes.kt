// Stand-in for the ERP backend: login, session check, status, and the signed-in user helper.
package erpstub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/** The user as the app's UserInfo DTO reads it; kiosk fields only for kiosk accounts, absent values left out. */
fun userInfoJson(user: StubUser, state: ErpState): JsonObject = buildJsonObject {
    put("id", user.id)
    put("first_name", user.firstName)
    put("last_name", user.lastName)
    put("name", user.name)
    put("email", user.email)
    put("employee_id", user.employeeCode)
    put("role_id", user.roleId)
    put("role_name", user.roleName)
    put("is_kiosk", user.isKiosk)
    if (user.isKiosk) {
        user.kioskName?.let { put("kiosk_name", it) }
        user.branchId?.let { put("branch_id", it) }
        user.branchName?.let { put("branch_name", it) }
        user.adminPin?.let { put("admin_pin", it) }
    }
    putJsonArray("permissions") { state.permissionsOf(user.roleId).forEach { add(it) } }
    user.avatarUrl?.let { put("avatarUrl", it) }
    user.designation?.let { put("designation", it) }
}

/**
 * The Bearer token of the request. The app can send the header twice, joined as
 * "Bearer X,Bearer X", so the values are split on ',' and the first Bearer token is taken.
 */
fun Call.bearerToken(): String? =
    headerValues("Authorization")
        .flatMap { it.split(',') }
        .map { it.trim() }
        .firstOrNull { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring("Bearer ".length)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/** The signed-in user of the request (token -> user), or null. */
fun Call.signedInUser(): StubUser? = bearerToken()?.let { state.userForToken(it) }

fun notSignedIn(): Reply = failure(401, "Not signed in")

fun ErpStubServer.registerAuthRoutes() {
    api("POST", "auth/login") { call ->
        val identifier = call.body.str("identifier") ?: ""
        val password = call.body.str("password") ?: ""
        if (identifier.isEmpty() || password.isEmpty()) {
            return@api failure(400, "Identifier and password are required")
        }
        val user = call.state.userByIdentifier(identifier)
        if (user == null || user.password != password) {
            return@api failure(401, "Invalid credentials")
        }
        val token = call.state.issueToken(user)
        success {
            put("token", token)
            put("user", userInfoJson(user, call.state))
        }
    }

    api("GET", "auth/me") { call ->
        val user = call.signedInUser() ?: return@api notSignedIn()
        success { put("user", userInfoJson(user, call.state)) }
    }

    api("GET", "status") { _ ->
        success { put("status", "ok") }
    }
}
