package com.velbelix.veltario.shared.network

import com.velbelix.veltario.appBuildChannel
import com.velbelix.veltario.appVersionCode
import com.velbelix.veltario.appVersionName
import com.velbelix.veltario.isDevelopmentBuild

class ApiClient {

    companion object {
        /**
         * The signed-in user, used for permission checks.
         */
        private var currentUser: UserInfo? = null
    }

    /**
     * Order of checks matters. FunQuest keys are refused before the admin check, so even admins
     * get false. Attendance is granted before the user is looked at, so it is true even with no
     * signed-in user.
     */
    fun hasPermission(permKey: String): Boolean {
        // Read once into a local so every check below sees the same user.
        val u = currentUser
        // FunQuest is never available here.
        if (permKey == "mobile.funquest" || 
            permKey == "hrm.funquest") {
            return false
        }

        // Attendance is available to every user.
        if (permKey == "mobile.attendance") return true

        // Admin and super-admin users have all app controls.
        val isAdmin = u?.role_id == 1 ||
            u?.role_name.equals("SUPER_ADMIN", ignoreCase = true) ||
            u?.role_name.equals("admin", ignoreCase = true)

        // With no signed-in user, role_id is null and both role_name comparisons are false, so a
        // null user is never admin.
        if (isAdmin) return true

        // A null user and a user with an empty permission list both fall through to the defaults
        // below.
        val perms = u?.permissions ?: emptyList()

        // Without any permissions, fall back to the basic modules.
        if (perms.isEmpty()) {
            val fallbackAllowed = listOf(
                "mobile.overview",
                "mobile.tasks",
                "mobile.attendance",
                "mobile.leaves"
            )
            // These defaults apply only while the list is empty; a user holding even one
            // permission passes only the keys in that list.
            return fallbackAllowed.contains(permKey)
        }

        return perms.contains(permKey)
    }

    /**
     * Save timesheet entries to the backend.
     *
     * @param entries The timesheet entries to save
     * @return GenericApiResponse with the result of the save
     */
    suspend fun saveTimesheet(entries: List<TimesheetSaveEntry>): GenericApiResponse {
        return try {
            executeWithFallback {
                saveTimesheetRequest(entries)
            }
        } catch (e: Exception) {
            // Failures come back as an unsuccessful response rather than a thrown exception; the
            // fixed text is used only when the exception has no message.
            GenericApiResponse(success = false, error = e.message ?: "Failed to save timesheet entry")
        }
    }


    /**
     * Lock timesheet entries for a week.
     */
    suspend fun lockTimesheetWeek(startDate: String, endDate: String): GenericApiResponse {
        return try {
            executeWithFallback {
                lockTimesheetWeekRequest(startDate, endDate)
            }
        } catch (e: Exception) {
            GenericApiResponse(success = false, error = e.message ?: "Failed to lock week")
        }
    }
    val APP_VERSION_CODE: Int get() = appVersionCode
    val APP_VERSION_NAME: String get() = appVersionName
    val APP_BUILD_CHANNEL: String get() = appBuildChannel
    /**
     * Each of these getters reads the build value again on every access.
     */
    val IS_DEV_BUILD: Boolean get() = isDevelopmentBuild()

    // =====================================================
    // HR Card Scanner
    //
    // Two endpoints:
    //   parseCardImage         — parses a card image or its text.
    //   scanBusinessCardMobile — submits a scanned contact.
    // =====================================================

    /**
     * Parse a single business-card image (or pre-extracted text).
     */
    suspend fun parseCardImage(
        cardImageBase64: String? = null,
        cardText: String? = null,
        expoName: String = "CPHI India 2026"
    ): CardParseResponse {
        return try {
            executeWithFallback {
                parseCardImageRequest(cardImageBase64, cardText, expoName)
            }
        } catch (e: Exception) {
            CardParseResponse(
                success = false,
                error = e.message ?: "OCR parse failed"
            )
        }
    }

    /**
     * Full mobile scan path: submits the contact details together with
     * the optional card image.
     */
    suspend fun scanBusinessCardMobile(
        contactName: String,
        companyName: String,
        mobile: String,
        email: String,
        division: String = "CLEANTECH",
        designation: String = "Purchasing Manager",
        expoName: String = "CPHI India 2026",
        notes: String = "",
        intent: String = "HOT",
        cardImageBase64: String? = null
    ): GenericApiResponse {
        return try {
            executeWithFallback {
                scanBusinessCardMobileRequest(
                    contactName, companyName, mobile, email,
                    division, designation, expoName, notes, intent, cardImageBase64
                )
            }
        } catch (e: Exception) {
            GenericApiResponse(success = false, error = e.message ?: "Card scan failed")
        }
    }

    /**
     * Check for an app update. Pass the currently installed version code.
     */
    suspend fun checkAppUpdate(
        currentVersionCode: Int = APP_VERSION_CODE,
        platform: String = "android",
        channel: String = APP_BUILD_CHANNEL
    ): AppUpdateResponse {
        return try {
            executeWithFallback {
                checkAppUpdateRequest(platform, currentVersionCode)
            }
        } catch (e: Exception) {
            AppUpdateResponse(
                success = false,
                error = e.message ?: "Failed to check update"
            )
        }
    }

    /**
     * Fetch the released app versions for a platform and channel.
     */
    suspend fun fetchAppVersionHistory(
        platform: String = "android",
        channel: String = APP_BUILD_CHANNEL
    ): List<AppVersionHistoryItem> {
        return try {
            executeWithFallback {
                fetchAppVersionHistoryRequest(platform, channel)
            }
        } catch (_: Exception) {
            // Any failure yields an empty list, which callers cannot tell apart from having no
            // released versions.
            emptyList()
        }
    }

}
