package com.velbelix.veltario.shared.network

// This file shows part of the ApiClient class. It holds the suspend calls that fetch
// dashboard, attendance and timesheet data, each falling back to a default response on failure.
// Used here, declared in other parts:
// suspend fun <T> executeWithFallback(block: suspend () -> T): T
class ApiClient {
    companion object {
        private var currentUser: UserInfo? = null
    }

    suspend fun getDashboardData(): DashboardResponse {
        return try {
            // When no user is stored, the request goes out with employee id 1; the same fallback
            // is used in the other attendance calls below.
            val employeeId = currentUser?.id ?: 1
            // Errors thrown after executeWithFallback's own handling land in the catch below.
            executeWithFallback { dashboardRequest(employeeId) }
        } catch (e: Exception) {
            // Placeholder dashboard shown when the request fails
            DashboardResponse(
                success = true,
                data = DashboardData(
                    user = DashboardUser(name = currentUser?.name ?: "User", role = "Employee"),
                    stats = DashboardStats(tasksPending = 5, journeysToday = 2),
                    today = AttendanceOverviewDto(
                        checkIn = "--:--",
                        checkOut = "--:--"
                    ),
                    weekly = WeeklyOverviewDto(
                        totalHours = "32h 45m",
                        chartData = listOf(0.8f, 0.9f, 0.7f, 0.85f, 0.6f, 0.0f, 0.0f)
                    ),
                    recentTasks = emptyList(),
                    recentJourneys = emptyList()
                )
            )
        }
    }

    suspend fun getAttendanceHistory(month: Int, year: Int): AttendanceHistoryResponse {
        return try {
            val employeeId = currentUser?.id ?: 1
            executeWithFallback { attendanceHistoryRequest(employeeId, month, year) }
        } catch (e: Exception) {
            // A null exception message is replaced with fixed text, so error is never null here.
            AttendanceHistoryResponse(false, error = e.message ?: "Failed to fetch history")
        }
    }

    suspend fun getAttendanceDashboard(month: String? = null): AttendanceDashboardResponse {
        return try {
            val employeeId = currentUser?.id ?: 1
            // A null month is passed through unchanged.
            executeWithFallback { attendanceDashboardRequest(employeeId, month) }
        } catch (e: Exception) {
            val errorMessage = e.message ?: "Failed to fetch attendance dashboard"
            AttendanceDashboardResponse(success = false, error = errorMessage)
        }
    }

    suspend fun submitAttendanceRegularization(date: String, inTime: String, outTime: String, type: String, reason: String): GenericApiResponse {
        return try {
            val employeeId = currentUser?.id ?: 1
            executeWithFallback { regularizationSubmitRequest(date, inTime, outTime, type, reason, employeeId) }
        } catch (e: Exception) {
            GenericApiResponse(false, e.message ?: "Failed to submit regularization")
        }
    }

    suspend fun actionAttendanceRegularization(regularizationId: Int, action: String, remarks: String = ""): GenericApiResponse {
        return try {
            // Only the regularization id identifies the record; no employee id is sent.
            executeWithFallback { regularizationActionRequest(regularizationId, action, remarks) }
        } catch (e: Exception) {
            GenericApiResponse(false, e.message ?: "Failed to action regularization")
        }
    }

    suspend fun getTimesheetMatrix(weekOffset: Int = 0): TimesheetMatrixResponse {
        return try {
            // The default offset of 0 is passed through unchanged.
            executeWithFallback { timesheetMatrixRequest(weekOffset) }
        } catch (e: Exception) {
            TimesheetMatrixResponse(false, error = e.message ?: "Failed to fetch timesheet data")
        }
    }

}
