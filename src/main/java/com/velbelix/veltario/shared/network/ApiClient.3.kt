package com.velbelix.veltario.shared.network

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ApiClient {

    companion object {
        private var currentUser: UserInfo? = null
    }

    suspend fun login(identifier: String, password: String): LoginResponse {
        return try {
            executeWithFallback {
                client.post("auth/login") {
                    contentType(ContentType.Application.Json)
                    setBody(LoginRequest(identifier, password))
                }.body()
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
            client.post("attendance/markAuto") {
                contentType(ContentType.Application.Json)
                setBody(
                  AttendanceRequest(
                    mode = mode,
                    latitude = latitude,
                    longitude = longitude
                  )
                )
            }.body()
        }
    } catch (e: Exception) {
        AttendanceResponse(success = false, message = e.message ?: "Failed to clock in")
    }
}
    // ========== Leave ==========

    suspend fun getLeaveTypes(): List<LeaveType> {
        return try {
            executeWithFallback {
                client.get("leave/getLeaveTypesByEmployeeId") {
                }.body()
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
                client.get("leave/getLeaveSummary") {
                    parameter("employeeId", empId)
                    parameter("year", year)
                }.body()
            }
        } catch (e: Exception) {
            LeaveSummaryResponse(success = false, message = e.message)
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
                client.get("leave/calculateLeaveDays") {
                    parameter("employeeId", empId)
                    parameter("startDate", startDate)
                    parameter("endDate", endDate)
                    parameter("isHalfDay", isHalfDay)
                    parameter("leaveTypeCode", leaveTypeCode)
                }.body()
            }
        } catch (e: Exception) {
            LeaveCalculateResponse(success = false, message = e.message)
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
                client.post("leave/applyLeave") {
                    contentType(ContentType.Application.Json)
                    setBody(ApplyLeaveRequest(empId, leaveTypeCode, startDate, isHalfDay, endDate, halfDayType, reason, contactDetails, handoverColleagueId, proofDocumentUrl))
                }.body()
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

}
