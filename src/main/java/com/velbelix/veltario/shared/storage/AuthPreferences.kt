package com.velbelix.veltario.shared.storage

/**
 * Typed properties for locally stored authentication and kiosk settings.
 */
object AuthPreferences {
    private const val KEY_BUILD_CHANNEL = "auth_app_build_channel"
    private const val KEY_SELECTED_HOST = "auth_selected_server_host"
    private const val KEY_IDENTIFIER = "auth_emp_identifier"
    private const val KEY_PASSWORD = "auth_emp_password"
    private const val KEY_TOKEN = "auth_jwt_token"
    private const val KEY_USER_NAME = "auth_user_full_name"
    private const val KEY_REMEMBER_USER = "auth_remember_user_flag"
    private const val KEY_BIOMETRIC_ENABLED = "auth_app_biometric_enabled"

    var buildChannel: String
        get() = AppStorage.getString(KEY_BUILD_CHANNEL, "")
        set(value) = AppStorage.setString(KEY_BUILD_CHANNEL, value)

    var selectedHost: String
        get() = AppStorage.getString(KEY_SELECTED_HOST, "")
        set(value) = AppStorage.setString(KEY_SELECTED_HOST, value)

    var identifier: String
        get() = AppStorage.getString(KEY_IDENTIFIER, "")
        set(value) = AppStorage.setString(KEY_IDENTIFIER, value)

    var password: String
        get() = AppStorage.getString(KEY_PASSWORD, "")
        set(value) = AppStorage.setString(KEY_PASSWORD, value)

    var token: String?
        get() = AppStorage.getString(KEY_TOKEN, "").ifEmpty { null }
        set(value) = AppStorage.setString(KEY_TOKEN, value ?: "")

    var userName: String
        get() = AppStorage.getString(KEY_USER_NAME, "")
        set(value) = AppStorage.setString(KEY_USER_NAME, value)

    var isRememberUser: Boolean
        get() = AppStorage.getBoolean(KEY_REMEMBER_USER, false)
        set(value) = AppStorage.setBoolean(KEY_REMEMBER_USER, value)

    var isBiometricEnabled: Boolean
        get() = AppStorage.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        set(value) = AppStorage.setBoolean(KEY_BIOMETRIC_ENABLED, value)

    fun saveSession(userIdentifier: String, userPass: String, remember: Boolean, biometric: Boolean) {
        identifier = userIdentifier
        password = userPass
        isRememberUser = remember
        isBiometricEnabled = biometric
    }

    fun clearSavedCredentials() {
        identifier = ""
        password = ""
        isRememberUser = false
        isBiometricEnabled = false
    }

    // ID of the last announcement the user has seen
    var lastSeenAnnouncementId: Int
        get() = AppStorage.getString("auth_last_seen_announcement_id", "0").toIntOrNull() ?: 0
        set(value) = AppStorage.setString("auth_last_seen_announcement_id", value.toString())

    // Kiosk specific data structure
    private const val KEY_KIOSK_MODE = "kiosk_mode_active"
    private const val KEY_KIOSK_DEVICE_UID = "kiosk_device_uid"
    private const val KEY_KIOSK_NAME = "kiosk_device_name"
    private const val KEY_KIOSK_BRANCH_ID = "kiosk_branch_id"
    private const val KEY_KIOSK_BRANCH_NAME = "kiosk_branch_name"
    private const val KEY_KIOSK_ADMIN_PIN = "kiosk_admin_pin"

    var isKioskMode: Boolean
        get() = AppStorage.getBoolean(KEY_KIOSK_MODE, false)
        set(value) = AppStorage.setBoolean(KEY_KIOSK_MODE, value)

    var kioskDeviceUid: String
        get() {
            var uid = AppStorage.getString(KEY_KIOSK_DEVICE_UID, "")
            if (uid.isBlank()) {
                uid = "kiosk_" + java.util.UUID.randomUUID().toString()
                AppStorage.setString(KEY_KIOSK_DEVICE_UID, uid)
            }
            return uid
        }
        set(value) = AppStorage.setString(KEY_KIOSK_DEVICE_UID, value)

    var kioskName: String
        get() = AppStorage.getString(KEY_KIOSK_NAME, "Acme Main Kiosk")
        set(value) = AppStorage.setString(KEY_KIOSK_NAME, value)

    var kioskBranchId: Int
        get() = AppStorage.getString(KEY_KIOSK_BRANCH_ID, "1").toIntOrNull() ?: 1
        set(value) = AppStorage.setString(KEY_KIOSK_BRANCH_ID, value.toString())

    var kioskBranchName: String
        get() = AppStorage.getString(KEY_KIOSK_BRANCH_NAME, "Acme Head Office")
        set(value) = AppStorage.setString(KEY_KIOSK_BRANCH_NAME, value)

    var kioskAdminPin: String
        get() = AppStorage.getString(KEY_KIOSK_ADMIN_PIN, "1234")
        set(value) = AppStorage.setString(KEY_KIOSK_ADMIN_PIN, value)
}
