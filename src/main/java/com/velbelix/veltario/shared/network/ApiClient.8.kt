package com.velbelix.veltario.shared.network

// Suspend calls that fetch user permissions, sync face profiles, register a face,
// log kiosk punches, and read or configure kiosk devices and their employees and
// branches. Each one runs through the shared executeWithFallback helper:
//   suspend fun <T> executeWithFallback(block: suspend () -> T): T
// A failure is turned into an unsuccessful response carrying the error message.
class ApiClient() {

    companion object {
        /**
         * Shared by every ApiClient instance. While it is null, fetchUserPermissions returns an
         * unsuccessful response without making a request.
         */
        private var currentUser: UserInfo? = null
    }

    suspend fun fetchUserPermissions(): UserPermissionsResponse {
        return try {
            // Without a signed-in user there are no permissions to fetch
            val user = currentUser
                ?: return UserPermissionsResponse(false, message = "No signed-in user")
            // Both ids come from the same snapshot of currentUser, so a concurrent change cannot
            // mix two users.
            val roleId = user.role_id
            val employeeId = user.id
            executeWithFallback { api.fetchUserPermissions(roleId, employeeId) }
        } catch (e: Exception) {
            // Catches anything that still escapes executeWithFallback. A fixed message is used
            // when the exception has none.
            UserPermissionsResponse(false, message = e.message ?: "Failed to fetch permissions")
        }
    }

    /**
     * Syncs all face profiles from the server.
     */
    suspend fun syncFaceProfiles(): KioskSyncFacesResponse {
        return try {
            executeWithFallback { api.syncFaceProfiles() }
        } catch (e: Exception) {
            KioskSyncFacesResponse(false, message = e.message ?: "Failed to sync face profiles")
        }
    }

    suspend fun registerFaceProfile(
        employeeId: Int,
        embedding: List<Float>,
        adminPin: String = "1234",
        deviceUid: String = "kiosk_device",
        registeredDevice: String = "Kiosk",
        faceImage: String? = null
    ): KioskRegisterResponse {
        return try {
            executeWithFallback {
                api.registerFaceProfile(employeeId, embedding, adminPin, deviceUid, registeredDevice, faceImage)
            }
        } catch (e: Exception) {
            KioskRegisterResponse(false, message = e.message ?: "Failed to register face")
        }
    }

    suspend fun logKioskPunch(
        employeeId: Int,
        deviceUid: String,
        kioskName: String,
        branchId: Int?,
        punchType: String = "Auto",
        confidence: Float = 1.0f
    ): KioskPunchResponse {
        return try {
            executeWithFallback {
                // The call takes punchType and confidence before branchId, unlike this method's
                // parameter order, so keep the arguments in this sequence.
                api.logKioskPunch(employeeId, deviceUid, kioskName, punchType, confidence, branchId)
            }
        } catch (e: Exception) {
            KioskPunchResponse(false, message = e.message ?: "Punch error")
        }
    }

    // ── Kiosk Management APIs ──

    /** Fetches employees for the kiosk, filtered by the search text */
    suspend fun getKioskEmployees(search: String = ""): KioskEmployeesResponse {
        return try {
            executeWithFallback { api.getKioskEmployees(search) }
        } catch (e: Exception) {
            // Unlike the calls above, this passes e.message straight through, so the message can
            // be null.
            KioskEmployeesResponse(false, message = e.message)
        }
    }

    /** Fetches branches for the kiosk branch selector */
    suspend fun getKioskBranches(): KioskBranchesResponse {
        return try {
            executeWithFallback { api.getKioskBranches() }
        } catch (e: Exception) {
            KioskBranchesResponse(false, message = e.message)
        }
    }

    /** Configures the kiosk device's name, branch and admin PIN, checked against the current PIN */
    suspend fun configureKioskDevice(
        deviceUid: String,
        kioskName: String,
        branchId: Int?,
        adminPin: String,
        currentPin: String = "1234"
    ): GenericApiResponse {
        return try {
            executeWithFallback {
                // currentPin goes before branchId and the new adminPin is last, which differs from
                // this method's parameter order.
                api.configureKioskDevice(deviceUid, kioskName, currentPin, branchId, adminPin)
            }
        } catch (e: Exception) {
            GenericApiResponse(false, message = e.message)
        }
    }
}
