package com.velbelix.veltario.shared.network

import com.velbelix.veltario.appBuildChannel
import com.velbelix.veltario.appVersionCode
import com.velbelix.veltario.appVersionName
import com.velbelix.veltario.isDevelopmentBuild
import com.velbelix.veltario.shared.storage.AuthPreferences
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ApiClient {
    const val PROD_HOST = "api.company.example"
    const val DEV_PRIMARY_HOST = "api.company.example"
    const val DEV_SECONDARY_HOST = "api.company.example"
    const val DEV_TERTIARY_HOST = "api.company.example"

    const val PRIMARY_HOST: String = DEV_PRIMARY_HOST
    const val SECONDARY_HOST: String = DEV_SECONDARY_HOST
    const val TERTIARY_HOST: String = DEV_TERTIARY_HOST

    // Known hosts, tried in this order when the current host fails. The JVM property
    // veltario.hosts (comma-separated, e.g. 127.0.0.1:8089) puts its hosts in front.
    val DEV_KNOWN_HOSTS: List<String>
        get() = System.getProperty("veltario.hosts").orEmpty().split(',').map { it.trim() }
            .filter { it.isNotEmpty() } + listOf(DEV_PRIMARY_HOST, "erp.company.example")

    val KNOWN_HOSTS: List<String> = DEV_KNOWN_HOSTS

    var currentHost: String
        get() = AuthPreferences.selectedHost.ifBlank { DEV_PRIMARY_HOST }
        set(value) {
            AuthPreferences.selectedHost = value
        }

    var currentUser: UserInfo? = null
    var isClockedInSession = false
    
    var host: String
        get() = currentHost
        set(value) { currentHost = value }


    fun switchServer(): String = DEV_PRIMARY_HOST

    val protocol: String get() = if (currentHost.contains("company.example")) "https" else "http"
    fun getUrl(endpoint: String) = "$protocol://$currentHost/api/v1/${endpoint.trimStart('/')}"
    
    // BASE_URL is dynamic — built from currentHost
    val baseUrl: String get() = "$protocol://$currentHost/api/v1"
    val downloadUrl: String get() = "$protocol://$currentHost/downloads/VeltaRio.apk"

    fun getMediaFullUrl(path: String?): String {
        if (path.isNullOrBlank()) return ""
        // If it's already a full URL, return it
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        
        var cleanPath = path.trimStart('/')
        
        // Remove common prefixes if they exist to prevent duplication
        if (cleanPath.startsWith("VeltaRio/public/")) {
            cleanPath = cleanPath.substringAfter("VeltaRio/public/")
        } else if (cleanPath.startsWith("public/")) {
            cleanPath = cleanPath.substringAfter("public/")
        }
        
        // cleanPath already starts without a leading slash (we trimed it above)
        // If it was originally a path starting with a slash, it's now relative
        // Ensure we have exactly one slash between protocol host and path
        
        return "$protocol://$currentHost/$cleanPath"
    }

    // ── Public settings endpoints ──────────────────────────────────────────

    suspend fun getActiveAnnouncements(placement: String = "mobile"): List<AnnouncementDto> {
        return try {
            val res = client.get(getUrl("announcements/active?placement=$placement")) {
                timeout { requestTimeoutMillis = 6_000 }
            }
            if (res.status == HttpStatusCode.OK) {
                val json = Json { ignoreUnknownKeys = true }
                val parsed = json.decodeFromString<AnnouncementResponse>(res.bodyAsText())
                if (parsed.success) parsed.data else emptyList()
            } else emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList() // fail silently
        }
    }

    val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                prettyPrint = true
                isLenient = true
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 3_500
            socketTimeoutMillis = 15_000
        }
        defaultRequest {
            contentType(ContentType.Application.Json)
            jwtToken?.let {
                header(HttpHeaders.Authorization, "Bearer $it")
            }
        }
    }

    var jwtToken: String?
        get() = AuthPreferences.token
        set(v) { AuthPreferences.token = v }

    // Remember Me settings
    var rememberedIdentifier: String
        get() = AuthPreferences.identifier
        set(v) { AuthPreferences.identifier = v }

    var rememberedPassword: String
        get() = AuthPreferences.password
        set(v) { AuthPreferences.password = v }

    var isRememberMeChecked: Boolean
        get() = AuthPreferences.isRememberUser
        set(v) { AuthPreferences.isRememberUser = v }

    /**
     * Sends a GET to the host's status endpoint.
     * Returns true only when the host answers with HTTP 200 OK.
     */
    suspend fun pingHost(host: String): Boolean {
        val proto = when {
            host.contains("company.example") -> "https"
            else -> "http"
        }
        val path = when {
            host.contains("company.example") -> "api/v1/status"
            else -> "OneERP/public/api/v1/status"
        }
        return try {
            val res = client.get("$proto://$host/$path") {
                timeout {
                    connectTimeoutMillis = 3_000
                    requestTimeoutMillis = 3_500
                    socketTimeoutMillis = 3_500
                }
            }
            res.status == HttpStatusCode.OK
        } catch (e: Exception) { false }
    }

    /**
     * Determines which known host is available: the parallel race in DetectFastestServer.kt.
     */
    suspend fun detectFastestServer(): String = coroutineScope { this.detectFastestServer() }

    /**
     * Executes a block with fallback support.
     * If the block fails for the current host, it is retried on each other
     * known host in turn. If all of them fail, the original host is restored
     * and an exception is thrown.
     */
    suspend fun <T> executeWithFallback(block: suspend () -> T): T {
        val initialHost = currentHost
        return try {
            block()
        } catch (e: CancellationException) {
            // A cancelled caller is not a failed host: no fail-over, which would switch the
            // shared host under other requests.
            throw e
        } catch (e: Exception) {
            var lastException = e
            // Retry the block on each known host except the one that just failed.
            for (fallbackHost in DEV_KNOWN_HOSTS.filter { it != initialHost }) {
                println("ApiClient: Connection to $initialHost failed (${e.message}). Testing failover to $fallbackHost...")
                currentHost = fallbackHost
                try {
                    val result = block()
                    println("ApiClient: Failover to $fallbackHost succeeded")
                    return result
                } catch (fe: Exception) {
                    println("ApiClient: Fallback to $fallbackHost also failed: ${fe.message}")
                    lastException = fe
                }
            }
            // All fallbacks failed. Restore the original host.
            currentHost = initialHost
            throw Exception("Failed to reach servers (${DEV_KNOWN_HOSTS.joinToString(" / ")}): ${e.message ?: lastException.message}")
        }
    }

    /**
     * Logout the current user -> clear token
     */
    fun logout() {
        jwtToken = null
        currentUser = null
        AuthPreferences.token = null
    }

    /**
     * Session validation check.
     * Logs out when no token is stored. If the validation request throws,
     * the session is kept only while a user is already loaded.
     */
    suspend fun validateSession(): Boolean {
        val activeToken = jwtToken ?: AuthPreferences.token
        if (activeToken.isNullOrBlank()) {
            logout()
            return false
        }
        return try {
            // validateSession(token) stores the user itself, or logs out.
            executeWithFallback {
                com.velbelix.veltario.shared.network.validateSession(activeToken)
            }
        } catch (e: Exception) {
            println("ApiClient: validateSession failed: ${e.message}")
            if (currentUser == null) {
                logout()
                false
            } else {
                true
            }
        }
    }

    /**
     * Ensures the user is authenticated by first validating the current session (JWT token).
     * If the token is missing or expired, but "Remember Me" is enabled,
     * it will pull the stored credentials and perform an automatic background login.
     *
     * @return True if the user is successfully authenticated, false otherwise.
     */
    suspend fun ensureAuthenticated(): Boolean {
        // 1. If currentUser is already active, auth is valid
        if (currentUser != null && jwtToken?.isNotBlank() == true) {
            return true
        }

        // 2. Try validating the session / token with API
        val activeToken = jwtToken ?: AuthPreferences.token
        if (!activeToken.isNullOrBlank()) {
            val isValid = validateSession()
            if (isValid && currentUser != null) {
                return true
            }
        }

        // 3. Fallback: "Remember Me" silent sign-in
        val rememberEnabled = AuthPreferences.isRememberUser
        val savedUsername = AuthPreferences.identifier
        val savedPassword = AuthPreferences.password

        if (rememberEnabled && savedUsername.isNotBlank() && savedPassword.isNotBlank()) {
             val id = savedUsername.trim()
             val pwd = savedPassword.trim()
             val loginResponse = login(id, pwd)
             if (loginResponse.success && currentUser != null) {
                 return true
             }
        }

        return false
    }

    suspend fun login(identifier: String, password: String): LoginResponse {
        return try {
            executeWithFallback {
                loginRequest(identifier, password)
            }
        } catch (e: Exception) {
            LoginResponse(success = false, message = e.message ?: "Network error (failed to reach $currentHost)")
        }
    }

    // ========== Attendance (Daily) ==========
suspend fun markAttendance(
    mode: String,
    latitude: Double? = null,
    longitude: Double? = null
): AttendanceResponse {
    return try {
        executeWithFallback {
            markAttendanceRequest(mode, latitude, longitude)
        }
    } catch (e: Exception) {
        AttendanceResponse(success = false, message = e.message ?: "Failed to clock in")
    }
}
    // ========== Leave ==========

    suspend fun getLeaveTypes(): List<LeaveType> {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.getLeaveTypes()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getLeaveSummary(year: Int = 2026): LeaveSummaryResponse {
        return try {
            // Falls back to employee 1 when no user is logged in
            val empId = currentUser?.id ?: 1
            executeWithFallback {
                com.velbelix.veltario.shared.network.getLeaveSummary(empId, year)
            }
        } catch (e: Exception) {
            LeaveSummaryResponse(success = false, error = e.message)
        }
    }

    suspend fun calculateLeave(
        startDate: String,
        endDate: String,
        isHalfDay: Boolean = false,
        leaveTypeCode: String = "PL"
    ): LeaveCalculateResponse {
        return try {
            val empId = currentUser?.id ?: 1
            executeWithFallback {
                calculateLeaveRequest(startDate, endDate, isHalfDay, leaveTypeCode, empId)
            }
        } catch (e: Exception) {
            LeaveCalculateResponse(success = false, error = e.message)
        }
    }

    suspend fun applyLeave(
        leaveTypeCode: String,
        startDate: String,
        endDate: String,
        reason: String,
        isHalfDay: Boolean = false,
        halfDayType: String = "FIRST_HALF",
        contactDetails: String? = null,
        handoverColleagueId: Int? = null,
        proofDocumentUrl: String? = null
    ): LeaveApplyResponse {
        return try {
            val empId = currentUser?.id ?: 1
            executeWithFallback {
                applyLeaveRequest(empId, leaveTypeCode, startDate, isHalfDay, endDate, halfDayType, reason, contactDetails, handoverColleagueId, proofDocumentUrl)
            }
        } catch (e: Exception) {
            LeaveApplyResponse(success = false, message = e.message ?: "Failed to apply leave")
        }
    }

    // Always applies as "PL"; a total of 0.5 days marks a half-day. leaveTypeId is not used.
    suspend fun applyLeave(
        leaveTypeId: Int,
        totalDays: Double,
        startDate: String,
        endDate: String,
        reason: String
    ): LeaveApplyResponse {
        return applyLeave("PL", startDate, endDate, reason, totalDays == 0.5)
    }

    // Leave and timesheet approval calls. Each goes through executeWithFallback and
    // returns an empty list or a failed response when the call throws.

    suspend fun getEmployeeLeaves(): List<LeaveApplication> = try {
        // With no signed-in user, the caller gets an empty list, the same as having no leaves.
        val id = currentUser?.id ?: throw IllegalStateException("No user signed in")
        executeWithFallback { fetchEmployeeLeaves(id) }
    } catch (e: Exception) {
        emptyList()
    }
    suspend fun getPendingApprovals(): List<LeaveApplication> = try {
        // Uses the numeric id first, then employee_id parsed as an integer. If employee_id is not
        // numeric, this counts as no user and the list comes back empty.
        val managerId = currentUser?.id ?: currentUser?.employee_id?.toIntOrNull()
            ?: throw IllegalStateException("No user signed in")
        executeWithFallback { com.velbelix.veltario.shared.network.getPendingApprovals(managerId) }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * When the call for all pending approvals throws, this falls back to the signed-in manager's
     * own approvals. That fallback never throws: it returns an empty list on failure.
     */
    suspend fun getAllPendingApprovals(): List<LeaveApplication> = try {
        executeWithFallback { fetchAllPendingApprovals() }
    } catch (e: Exception) {
        getPendingApprovals()
    }

    suspend fun cancelLeave(applicationId: Int, remarks: String?): GenericApiResponse = try {
        val actorId = currentUser?.id ?: throw IllegalStateException("No user signed in")
        executeWithFallback {
            cancelLeaveRequest(applicationId, actorId, remarks ?: "")
        }
    } catch (e: Exception) {
        // The failure message is the exception text, so a missing user reports "No user signed
        // in".
        GenericApiResponse(false, message = e.message)
    }

    suspend fun actionLeaveApproval(applicationId: Int, action: String, remarks: String = ""): GenericApiResponse = try {
        val actorId = currentUser?.id ?: throw IllegalStateException("No user signed in")
        executeWithFallback {
            com.velbelix.veltario.shared.network.actionLeaveApproval(applicationId, action, actorId, remarks).getOrThrow()
        }
    } catch (e: Exception) {
        GenericApiResponse(false, message = e.message)
    }

    suspend fun updateLeaveStatus(leaveId: Int, status: String, remarks: String? = null): Boolean {
        // Any status other than "approved" (case-insensitive) maps to REJECT, including blank or
        // unknown values.
        val action = if (status.equals("approved", ignoreCase = true)) "APPROVE" else "REJECT"
        val res = actionLeaveApproval(leaveId, action, remarks ?: "")
        return res.success
    }
    suspend fun getPendingTimesheets(): List<TimesheetApprovalItem> = try {
        val managerId = currentUser?.id ?: currentUser?.employee_id?.toIntOrNull()
            ?: throw IllegalStateException("No user signed in")
        executeWithFallback { com.velbelix.veltario.shared.network.getPendingTimesheets(managerId) }
    } catch (e: Exception) {
        emptyList()
    }
    suspend fun getAllPendingTimesheets(): List<TimesheetApprovalItem> = try {
        executeWithFallback { fetchAllPendingTimesheets() }
    } catch (e: Exception) {
        getPendingTimesheets()
    }

    /*
     * Every call below catches exceptions and returns a failure value instead, so callers never see a
     * thrown exception, only a failed result.
     */

    suspend fun actionTimesheetApproval(
        id: Int,
        action: String,
        remarks: String?,
        ackBelow80: Boolean = false
    ): GenericApiResponse {
        return try {
            // The approver id is that of the logged-in user
            val approverId = currentUser?.id
                ?: return GenericApiResponse(false, message = "No logged-in user")
            // Reached only with a user present, because the elvis above returns from the function
            // first.
            executeWithFallback {
                // The extension in ApiClientActionTimesheetApproval.kt takes action before id.
                actionTimesheetApproval(action, id, approverId, remarks ?: "", ackBelow80)
            }
        } catch (e: Exception) {
            GenericApiResponse(false, message = e.message)
        }
    }

    /**
     * Returns null both when the server sends no data and when the request fails, so callers
     * cannot tell the two apart.
     */
    suspend fun getTimesheetSubmissionDetails(submissionId: Int): TimesheetSubmissionDetailsData? {
        return try {
            executeWithFallback {
                fetchTimesheetSubmissionDetails(submissionId)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A failed request also yields an empty list, the same as having no visits.
     */
    suspend fun getSalesVisits(): List<SalesVisit> {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.getSalesVisits()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getSalesExpoLeads(): List<SalesVisit> {
        return try {
            executeWithFallback {
                fetchSalesExpoLeads()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getVisitFormMeta(): VisitFormMetaResponse {
        return try {
            executeWithFallback {
                fetchVisitFormMeta()
            }
        } catch (e: Exception) {
            // The error can be null when the exception carried no message.
            VisitFormMetaResponse(false, error = e.message)
        }
    }

    suspend fun logSalesVisit(
        meetingType: String = "NEW_MEETING",
        engagementType: String = "ENQUIRY_LINKED",
        enquiryId: Int? = null,
        clientId: Int? = null,
        clientName: String? = null,
        salesPersonId: Int? = null,
        contactName: String? = null,
        contactNumber: String? = null,
        visitDate: String,
        location: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        purpose: String,
        outcome: String? = null,
        nextFollowupDate: String? = null,
        status: String = "COMPLETED",
        proofBase64: String? = null
    ): SalesVisitAddResponse {
        return try {
            executeWithFallback {
                // Named, because logSalesVisitRequest orders status, location and the coordinates
                // differently.
                logSalesVisitRequest(
                    meetingType = meetingType,
                    engagementType = engagementType,
                    enquiryId = enquiryId,
                    clientId = clientId,
                    clientName = clientName,
                    salesPersonId = salesPersonId,
                    contactName = contactName,
                    contactNumber = contactNumber,
                    visitDate = visitDate,
                    status = status,
                    location = location,
                    purpose = purpose,
                    outcome = outcome,
                    nextFollowupDate = nextFollowupDate,
                    latitude = latitude,
                    longitude = longitude,
                    proofBase64 = proofBase64
                )
            }
        } catch (e: Exception) {
            // Unlike the other failures, this one always carries a message, falling back to fixed
            // text.
            SalesVisitAddResponse(false, e.message ?: "Failed to log visit")
        }
    }

    // Suspend calls that fetch dashboard, attendance and timesheet data, each falling back to a
    // default response on failure.

    suspend fun getDashboardData(): DashboardResponse {
        return try {
            // When no user is stored, the request goes out with employee id 1; the same fallback
            // is used in the other attendance calls below.
            val employeeId = currentUser?.id ?: 1
            // Errors thrown after executeWithFallback's own handling land in the catch below.
            executeWithFallback { fetchDashboardData(employeeId) }
        } catch (e: Exception) {
            // Placeholder dashboard shown when the request fails
            DashboardResponse(
                success = true,
                data = DashboardData(
                    user = DashboardUser(name = currentUser?.name ?: "User", role = "Employee"),
                    stats = DashboardStats(upcoming_meetings = 5),
                    attendance_overview = AttendanceOverviewDto(
                        clockInTime = "--:--",
                        clockOutTime = "--:--"
                    ),
                    weekly_overview = WeeklyOverviewDto(
                        totalHoursText = "32h 45m",
                        dailyHeights = listOf(0.8f, 0.9f, 0.7f, 0.85f, 0.6f, 0.0f, 0.0f)
                    )
                )
            )
        }
    }

    suspend fun getAttendanceHistory(month: Int, year: Int): AttendanceHistoryResponse {
        return try {
            val employeeId = currentUser?.id ?: 1
            executeWithFallback { com.velbelix.veltario.shared.network.getAttendanceHistory(employeeId, month, year) }
        } catch (e: Exception) {
            // A null exception message is replaced with fixed text, so error is never null here.
            AttendanceHistoryResponse(false, error = e.message ?: "Failed to fetch history")
        }
    }

    suspend fun getAttendanceDashboard(month: String? = null): AttendanceDashboardResponse {
        return try {
            val employeeId = currentUser?.id ?: 1
            // A null month is passed through unchanged.
            executeWithFallback { getAttendanceDashboard(employeeId, month) }
        } catch (e: Exception) {
            val errorMessage = e.message ?: "Failed to fetch attendance dashboard"
            AttendanceDashboardResponse(success = false, error = errorMessage)
        }
    }

    suspend fun submitAttendanceRegularization(date: String, inTime: String?, outTime: String?, type: String, reason: String): GenericApiResponse {
        return try {
            val employeeId = currentUser?.id ?: 1
            executeWithFallback { com.velbelix.veltario.shared.network.submitAttendanceRegularization(date, inTime, outTime, type, reason, employeeId) }
        } catch (e: Exception) {
            GenericApiResponse(false, e.message ?: "Failed to submit regularization")
        }
    }

    suspend fun actionAttendanceRegularization(regularizationId: Int, action: String, remarks: String = ""): GenericApiResponse {
        return try {
            // Only the regularization id identifies the record; no employee id is sent.
            executeWithFallback { com.velbelix.veltario.shared.network.actionAttendanceRegularization(regularizationId, action, remarks).getOrThrow() }
        } catch (e: Exception) {
            GenericApiResponse(false, e.message ?: "Failed to action regularization")
        }
    }

    suspend fun getTimesheetMatrix(weekOffset: Int = 0): TimesheetMatrixResponse {
        return try {
            // The default offset of 0 is passed through unchanged.
            executeWithFallback { com.velbelix.veltario.shared.network.getTimesheetMatrix(weekOffset) }
        } catch (e: Exception) {
            TimesheetMatrixResponse(false, error = e.message ?: "Failed to fetch timesheet data")
        }
    }

    /**
     * Order of checks matters. FunQuest keys are refused before the admin check, so even admins
     * get false. Attendance is granted before the user is looked at, so it is true even with no
     * signed-in user.
     */
    fun hasPermission(permKey: String): Boolean {
        // Read once into a local so every check below sees the same user.
        val user = currentUser
        // FunQuest is never available here.
        if (permKey == "mobile.funquest" || 
            permKey == "hrm.funquest") {
            return false
        }

        // Attendance is available to every user.
        if (permKey == "mobile.attendance") return true

        // Admin and super-admin users have all app controls.
        val isAdmin = user?.role_id == 1 ||
            user?.role_name.equals("SUPER_ADMIN", ignoreCase = true) ||
            user?.role_name.equals("admin", ignoreCase = true)

        // With no signed-in user, role_id is null and both role_name comparisons are false, so a
        // null user is never admin.
        if (isAdmin) return true

        // A null user and a user with an empty permission list both fall through to the defaults
        // below.
        val perms = user?.permissions ?: emptyList()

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
                com.velbelix.veltario.shared.network.saveTimesheet(entries)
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
                com.velbelix.veltario.shared.network.lockTimesheetWeek(startDate, endDate)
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
                com.velbelix.veltario.shared.network.scanBusinessCardMobile(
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
                com.velbelix.veltario.shared.network.fetchAppVersionHistory(platform, channel)
            }
        } catch (_: Exception) {
            // Any failure yields an empty list, which callers cannot tell apart from having no
            // released versions.
            emptyList()
        }
    }

    // Suspend calls that fetch user permissions, sync face profiles, register a face,
    // log kiosk punches, and read or configure kiosk devices and their employees and
    // branches. A failure is turned into an unsuccessful response carrying the error message.

    suspend fun fetchUserPermissions(): UserPermissionsResponse {
        return try {
            // Without a signed-in user there are no permissions to fetch
            val user = currentUser
                ?: return UserPermissionsResponse(false, error = "No signed-in user")
            // Both ids come from the same snapshot of currentUser, so a concurrent change cannot
            // mix two users.
            val roleId = user.role_id
            val employeeId = user.id
            executeWithFallback { com.velbelix.veltario.shared.network.fetchUserPermissions(roleId, employeeId) }
        } catch (e: Exception) {
            // Catches anything that still escapes executeWithFallback. A fixed message is used
            // when the exception has none.
            UserPermissionsResponse(false, error = e.message ?: "Failed to fetch permissions")
        }
    }

    /**
     * Syncs all face profiles from the server.
     */
    suspend fun syncFaceProfiles(): KioskSyncFacesResponse {
        return try {
            executeWithFallback { com.velbelix.veltario.shared.network.syncFaceProfiles() }
        } catch (e: Exception) {
            KioskSyncFacesResponse(false, message = e.message ?: "Failed to sync face profiles")
        }
    }

    suspend fun registerFaceProfile(
        employeeId: Int,
        embeddingVector: List<Float>,
        adminPin: String = "1234",
        deviceUid: String = "kiosk_device",
        deviceName: String = "Kiosk",
        faceImage: String? = null
    ): KioskRegisterResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.registerFaceProfile(employeeId, embeddingVector, adminPin, deviceUid, deviceName, faceImage)
            }
        } catch (e: Exception) {
            KioskRegisterResponse(false, message = e.message ?: "Failed to register face")
        }
    }

    suspend fun logKioskPunch(
        employeeId: Int,
        deviceUid: String,
        deviceName: String,
        branchId: Int?,
        punchType: String = "Auto",
        matchConfidence: Float = 1.0f
    ): KioskPunchResponse {
        return try {
            executeWithFallback {
                // The call takes punchType and confidence before branchId, unlike this method's
                // parameter order, so keep the arguments in this sequence.
                logKioskPunchRequest(employeeId, deviceUid, deviceName, punchType, matchConfidence, branchId)
            }
        } catch (e: Exception) {
            KioskPunchResponse(false, message = e.message ?: "Punch error")
        }
    }

    // ── Kiosk Management APIs ──

    /** Fetches employees for the kiosk, filtered by the search text */
    suspend fun getKioskEmployees(search: String = ""): KioskEmployeesResponse {
        return try {
            executeWithFallback { com.velbelix.veltario.shared.network.getKioskEmployees(search) }
        } catch (e: Exception) {
            // Unlike the calls above, this passes e.message straight through, so the error can
            // be null.
            KioskEmployeesResponse(false, error = e.message)
        }
    }

    /** Fetches branches for the kiosk branch selector */
    suspend fun getKioskBranches(): KioskBranchesResponse {
        return try {
            executeWithFallback { com.velbelix.veltario.shared.network.getKioskBranches() }
        } catch (e: Exception) {
            KioskBranchesResponse(false, error = e.message)
        }
    }

    /**
     * Configures the kiosk device's name, branch and, when newPin is given, a new admin PIN.
     * adminPin is the current PIN the server checks.
     */
    suspend fun configureKioskDevice(
        deviceUid: String,
        kioskName: String,
        branchId: Int?,
        newPin: String?,
        adminPin: String
    ): GenericApiResponse {
        return try {
            executeWithFallback {
                // The current PIN goes before branchId and the new PIN is last, which differs from
                // this method's parameter order.
                configureKioskDeviceRequest(deviceUid, kioskName, adminPin, branchId, newPin)
            }
        } catch (e: Exception) {
            GenericApiResponse(false, message = e.message)
        }
    }

    // Suspend calls for notifications and the fun quest feed, posts, media uploads, comments and
    // reactions.

    /**
     * Every call in this part reports failure through its return value instead of throwing: any
     * Exception from executeWithFallback becomes a response built with false and the exception
     * message as error, which is null if the exception had none.
     */
    suspend fun getNotifications(): NotificationsResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.getNotifications()
            }
        } catch (e: Exception) { NotificationsResponse(false, error = e.message) }
    }

    suspend fun acknowledgeNotification(id: Int): GenericApiResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.acknowledgeNotification(id).getOrThrow()
            }
        } catch (e: Exception) { GenericApiResponse(false, error = e.message) }
    }

    suspend fun markAllNotificationsRead(): GenericApiResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.markAllNotificationsRead()
            }
        } catch (e: Exception) { GenericApiResponse(false, error = e.message) }
    }

    suspend fun getFunQuestFeed(): FunQuestFeedResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.getFunQuestFeed()
            }
        } catch (e: Exception) { FunQuestFeedResponse(false, error = e.message) }
    }

    /**
     * type defaults to "text". kudosTo, mediaUrl and mediaData stay null unless given and are
     * passed through unchanged.
     */
    suspend fun createFunQuestPost(
        content: String,
        type: String = "text",
        kudosTo: Int? = null,
        mediaUrl: String? = null,
        mediaData: String? = null
    ): GenericApiResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.createFunQuestPost(content, type, kudosTo, mediaUrl, mediaData)
            }
        } catch (e: Exception) { GenericApiResponse(false, error = e.message) }
    }

    /**
     * mediaBase64 is forwarded as given, with no encoding or size check here. fileName falls back
     * to "upload.jpg" when the caller omits it.
     */
    suspend fun uploadFunQuestMedia(mediaBase64: String, fileName: String = "upload.jpg"): FunQuestUploadResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.uploadFunQuestMedia(mediaBase64, fileName)
            }
        } catch (e: Exception) { FunQuestUploadResponse(false, error = e.message) }
    }

    suspend fun addFunQuestComment(postId: Int, content: String): FunQuestCommentResponse {
        return try {
            executeWithFallback {
                requestAddFunQuestComment(postId, content)
            }
        } catch (e: Exception) { FunQuestCommentResponse(false, error = e.message) }
    }

    suspend fun toggleFunQuestReaction(postId: Int, reactionType: String): FunQuestReactionResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.toggleFunQuestReaction(postId, reactionType)
            }
        } catch (e: Exception) { FunQuestReactionResponse(false, error = e.message) }
    }

    // Suspend functions that fetch team schedules, daily challenges, quest data, leaderboards and
    // user stats, and submit quest answers and game scores. Each one runs a request through
    // executeWithFallback and returns an error response built from the exception message if the
    // request fails.

    /* ================= TEAM SCHEDULES ================= */

    suspend fun getTeamSchedule(departmentId: Int? = null, month: String? = null): TeamScheduleResponse =
        try {
            executeWithFallback { com.velbelix.veltario.shared.network.getTeamSchedule(departmentId, month) }
        } catch (e: Exception) {
            // error is null here whenever the caught exception has no message.
            TeamScheduleResponse(success = false, error = e.message)
        }

    /* ================= BRAIN QUEST / GAMES ================= */

    suspend fun getDailyBrainQuest(): DailyChallengeResponse =
        try {
            executeWithFallback { com.velbelix.veltario.shared.network.getDailyBrainQuest() }
        } catch (e: Exception) {
            DailyChallengeResponse(success = false, error = e.message)
        }

    suspend fun getQuestCategories(): QuestCategoriesResponse =
        try {
            executeWithFallback { com.velbelix.veltario.shared.network.getQuestCategories() }
        } catch (e: Exception) {
            QuestCategoriesResponse(success = false, error = e.message)
        }

    // A null category is handed to the implementation as is.
    suspend fun getQuestQuestions(category: String? = null): QuestQuestionsResponse =
        try {
            executeWithFallback { com.velbelix.veltario.shared.network.getQuestQuestions(category) }
        } catch (e: Exception) {
            QuestQuestionsResponse(success = false, error = e.message)
        }

    // A caller that omits timeTakenSec reports 10 seconds, not the real time taken.
    suspend fun submitQuestAnswer(
        questionId: Int,
        selectedOption: Int,
        timeTakenSec: Int = 10
    ): QuestSubmitResponse =
        try {
            executeWithFallback { com.velbelix.veltario.shared.network.submitQuestAnswer(questionId, selectedOption, timeTakenSec) }
        } catch (e: Exception) {
            QuestSubmitResponse(success = false, error = e.message)
        }

    suspend fun saveGameScore(
        gameCode: String,
        score: Int,
        levelReached: Int = 1
    ): GameScoreSaveResponse =
        try {
            executeWithFallback { com.velbelix.veltario.shared.network.saveGameScore(gameCode, score, levelReached) }
        } catch (e: Exception) {
            // The only fallback with a default message: the other methods pass e.message as is,
            // which can be null when the exception carries no message.
            GameScoreSaveResponse(success = false, error = e.message ?: "Failed to save score")
        }

    suspend fun getQuestLeaderboard(): QuestLeaderboardResponse =
        try {
            executeWithFallback { com.velbelix.veltario.shared.network.getQuestLeaderboard() }
        } catch (e: Exception) {
            QuestLeaderboardResponse(success = false, error = e.message)
        }

    // "all" is passed through to the implementation unchanged, so every game's board comes back
    // unless a code is given.
    suspend fun getGameLeaderboard(game: String = "all"): QuestLeaderboardResponse =
        try {
            // Game boards come back as QuestLeaderboardResponse, the same type getQuestLeaderboard
            // returns.
            executeWithFallback { com.velbelix.veltario.shared.network.getGameLeaderboard(game) }
        } catch (e: Exception) {
            QuestLeaderboardResponse(success = false, error = e.message)
        }

    suspend fun getQuestUserStats(): QuestUserStatsResponse =
        try {
            executeWithFallback { fetchQuestUserStats() }
        } catch (e: Exception) {
            QuestUserStatsResponse(success = false, error = e.message)
        }

    suspend fun getDynamicConfig(platform: String = "android", channel: String = APP_BUILD_CHANNEL): DynamicConfigResponse {
        return try {
            executeWithFallback {
                fetchDynamicConfig(platform, channel)
            }
        } catch (e: Exception) {
            println("ApiClient: getDynamicConfig error: ${e.message}")
            DynamicConfigResponse(false, error = e.message)
        }
    }

    suspend fun getSalesPointers(division: String? = null, channel: String = APP_BUILD_CHANNEL): List<DynamicPointerDto> {
        return try {
            executeWithFallback {
                // fetchSalesPointers takes the channel first.
                fetchSalesPointers(channel, division)
            }
        } catch (e: Exception) {
            println("ApiClient: getSalesPointers error: ${e.message}")
            emptyList()
        }
    }

    // The chat completions address queryAI posts to. The JVM property veltario.ai.url (e.g.
    // http://127.0.0.1:8089/api/chat/completions) points it elsewhere.
    val AI_CHAT_URL: String
        get() = System.getProperty("veltario.ai.url") ?: "http://192.168.0.25:7000/api/chat/completions"

    /**
     * Sends the query to the local chat completions endpoint and returns the trimmed
     * content of the first choice's message, or null on any failure.
     */
    suspend fun queryAI(userQuery: String): String? {
        return try {
            // Sanitize query to ensure valid JSON format
            val sanitizedQuery = userQuery
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ")

            val requestBody = "{\"model\":\"qwen2.5:1.5b\",\"messages\":[{\"role\":\"user\",\"content\":\"$sanitizedQuery\"}],\"stream\":false}"

            // Query the chat completions endpoint using client
            val response: HttpResponse = client.post(AI_CHAT_URL) {
                header("Authorization", "Bearer YOUR_API_KEY")
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
            // Only exactly 200 is treated as success, so any other status, including other 2xx
            // codes, returns null.
            if (response.status == HttpStatusCode.OK) {
                val responseBodyText = response.bodyAsText()
                val jsonConfig = Json { ignoreUnknownKeys = true }
                val jsonElement = jsonConfig.parseToJsonElement(responseBodyText)
                val choices = jsonElement.jsonObject["choices"]?.jsonArray
                val firstMessage = choices?.firstOrNull()?.jsonObject?.get("message")?.jsonObject
                // If the choices array, the first choice's message or its content is missing, the
                // result is null. A non-object or non-primitive value throws, and the catch also
                // maps that to null.
                firstMessage?.get("content")?.jsonPrimitive?.content?.trim()
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun processSophiaAssistant(
        rawInput: String,
        persona: String = "TEAMMATE",
        activeScreen: String = "HOME",
        modality: String = "VOICE"
    ): SophiaProcessResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.processSophiaAssistant(rawInput, persona, activeScreen, modality)
            }
        } catch (e: Exception) {
            println("ApiClient: processSophiaAssistant error: ${e.message}")
            // When the exception has no message, a generic text is used so the error field is
            // never null.
            SophiaProcessResponse(false, error = e.message ?: "Assistant request failed")
        }
    }

    // Chess match calls: creating a match, reading a match's status, and sending a move.
    // Each call runs through executeWithFallback and returns a safe default when it fails.

    /**
     * Create a chess match, optionally for a given guest user
     */
    suspend fun createChessMatch(guestUserId: Int? = null): CreateMatchResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.createChessMatch(guestUserId)
            }
        } catch (e: Exception) {
            // Exceptions become a failed response instead of propagating. The error is null when
            // the exception has no message.
            CreateMatchResponse(success = false, error = e.message)
        }
    }

    /**
     * Check if a chess match is ready to start or still waiting
     */
    suspend fun getChessMatchStatus(matchCode: String): MatchStatusResponse {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.getChessMatchStatus(matchCode)
            }
        } catch (e: Exception) {
            MatchStatusResponse(success = false, error = e.message)
        }
    }

    /**
     * Send the current board state and return success
     */
    suspend fun sendChessMove(matchCode: String, state: ChessGameStatePayload, winnerUserId: Int? = null): Boolean {
        return try {
            executeWithFallback {
                com.velbelix.veltario.shared.network.sendChessMove(matchCode, state, winnerUserId)
            }
        } catch (e: Exception) {
            false
        }
    }
}
