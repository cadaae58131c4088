// Stand-in for the ERP backend: attendance marking, the attendance dashboard and history, and regularizations.
package erpstub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/** Times of day in attendance answers: "09:30:00". */
val ATTENDANCE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)

/** Punch times as the dashboard shows them: "09:30 AM". */
val PUNCH_CLOCK_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)

private val HOLIDAY_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.US)
private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

fun isWeekend(date: LocalDate): Boolean = date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY

/** A date "YYYY-MM-DD"; anything else is a bad request. */
fun parseDate(text: String?, name: String): LocalDate {
    if (text.isNullOrBlank()) throw BadRequest("$name is required")
    return try {
        LocalDate.parse(text.trim())
    } catch (e: DateTimeParseException) {
        throw BadRequest("$name must be a date YYYY-MM-DD")
    }
}

/** A time of day as "HH:mm", "HH:mm:ss" or "hh:mm AM"; blank is null. */
fun parseTimeOfDay(text: String?, name: String): LocalTime? {
    val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    for (pattern in listOf("H:mm", "H:mm:ss", "h:mm a", "hh:mm a")) {
        try {
            return LocalTime.parse(t.uppercase(Locale.US), DateTimeFormatter.ofPattern(pattern, Locale.US))
        } catch (e: DateTimeParseException) {
            // try the next form
        }
    }
    throw BadRequest("$name must be a time HH:mm")
}

/** A month "YYYY-MM"; absent or blank is the current month. */
fun parseMonth(text: String?): YearMonth {
    val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return YearMonth.now()
    return try {
        YearMonth.parse(t)
    } catch (e: DateTimeParseException) {
        throw BadRequest("month must be YYYY-MM")
    }
}

/** A JSON body value sent as 1/0, "1"/"0" or true/false. */
fun JsonObject.flag(key: String): Boolean? {
    bool(key)?.let { return it }
    return when (str(key)?.trim()?.lowercase()) {
        null -> null
        "1", "true" -> true
        else -> false
    }
}

/** One employee's attendance on one date, as the calendar, logs, history and timesheet show it. */
class DayAttendance(
    val date: LocalDate,
    val punches: List<Punch>,
    val status: String,
    val holiday: Holiday?,
) {
    val firstIn: Punch? get() = punches.firstOrNull { it.type == "In" }
    val lastOut: Punch? get() = punches.lastOrNull { it.type == "Out" }
    val mode: String? get() = punches.firstOrNull()?.mode
    val checkIn: String? get() = firstIn?.at?.format(ATTENDANCE_TIME)
    val checkOut: String? get() = lastOut?.at?.format(ATTENDANCE_TIME)

    /** Hours between the first In and the last Out, when both exist. */
    val hours: Double
        get() {
            val start = firstIn?.at ?: return 0.0
            val end = lastOut?.at ?: return 0.0
            if (!end.isAfter(start)) return 0.0
            return Math.round(java.time.Duration.between(start, end).toMinutes() / 60.0 * 100.0) / 100.0
        }
}

/**
 * The day's status: punches make it "Present" ("Missed Punch" when a past day ends on an In);
 * otherwise "Holiday", "Weekend", "On Leave"/"Half Day Leave" (approved leave), "Upcoming" (after today),
 * "Not Marked" (today) or "Absent".
 */
fun ErpState.dayAttendance(employeeId: Int, date: LocalDate): DayAttendance {
    val today = LocalDate.now()
    val punches = punchesOf(employeeId).filter { it.at.toLocalDate() == date }.sortedBy { it.at }
    val holiday = holidayOn(date)
    val leave = approvedLeaveOn(employeeId, date)
    val status = when {
        punches.isNotEmpty() -> if (date.isBefore(today) && punches.last().type == "In") "Missed Punch" else "Present"
        holiday != null -> "Holiday"
        isWeekend(date) -> "Weekend"
        leave != null -> if (leave.calculation.isHalfDay) "Half Day Leave" else "On Leave"
        date.isAfter(today) -> "Upcoming"
        date == today -> "Not Marked"
        else -> "Absent"
    }
    return DayAttendance(date, punches, status, holiday)
}

/** Records a punch for [employeeId] now: "In" if the employee is not clocked in today, else "Out". */
fun ErpState.togglePunch(
    employeeId: Int,
    mode: String,
    source: String,
    latitude: Double? = null,
    longitude: Double? = null,
    facility: String? = null,
    forcedType: String? = null,
): Punch {
    val clockedIn = todaysPunches(employeeId).lastOrNull()?.type == "In"
    val type = forcedType ?: if (clockedIn) "Out" else "In"
    val punch = Punch(nextId(), employeeId, LocalDateTime.now().withNano(0), type, mode, source, latitude, longitude, facility)
    punchesOf(employeeId) += punch
    return punch
}

private fun stageLabel(r: Regularization, managerName: String?): String = when (r.status) {
    "Approved" -> "Approved by ${managerName ?: "manager"}"
    "Rejected" -> "Rejected by ${managerName ?: "manager"}"
    else -> "Awaiting ${managerName ?: "manager"}"
}

/** A regularization as AttendanceRegularizationDto. */
private fun regularizationJson(r: Regularization, state: ErpState): JsonObject = buildJsonObject {
    val employee = state.userById(r.employeeId)
    val manager = state.userById(r.managerId)
    put("id", r.id)
    put("employee_id", r.employeeId)
    put("date", r.date.toString())
    r.inTime?.let { put("in_time", it.format(ATTENDANCE_TIME)) }
    r.outTime?.let { put("out_time", it.format(ATTENDANCE_TIME)) }
    put("regularization_type", r.type)
    put("reason", r.reason)
    put("status", r.status)
    put("manager_id", r.managerId)
    put("manager_status", r.status)
    r.managerRemarks?.let { put("manager_remarks", it) }
    manager?.let { put("manager_name", it.name) }
    put("stage_label", stageLabel(r, manager?.name))
    employee?.let {
        put("first_name", it.firstName)
        put("last_name", it.lastName)
        put("code", it.employeeCode)
    }
    put("approval_tier", "tier1")
    put("tier_level", 1)
    put("created_at", r.createdAt.format(TIMESTAMP))
}

/** Replaces the day's punches by an In at the corrected in-time and an Out at the corrected out-time. */
private fun applyRegularization(state: ErpState, r: Regularization) {
    val punches = state.punchesOf(r.employeeId)
    val day = punches.filter { it.at.toLocalDate() == r.date }
    val inTime = r.inTime ?: day.firstOrNull { it.type == "In" }?.at?.toLocalTime()
    val outTime = r.outTime ?: day.lastOrNull { it.type == "Out" }?.at?.toLocalTime()
    val mode = day.firstOrNull()?.mode ?: "WFO"
    punches.removeAll(day)
    if (inTime != null) punches += Punch(state.nextId(), r.employeeId, r.date.atTime(inTime), "In", mode, "Regularization")
    if (outTime != null) punches += Punch(state.nextId(), r.employeeId, r.date.atTime(outTime), "Out", mode, "Regularization")
    punches.sortBy { it.at }
}

fun ErpStubServer.registerAttendanceRoutes() {
    api("POST", "hrm/attendance/mark") { call ->
        val state = call.state
        val employeeId = call.body.int("employee_id") ?: call.signedInUser()?.id
            ?: return@api failure(400, "employee_id is required")
        val employee = state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val mode = call.body.str("mode")?.takeIf { it.isNotBlank() } ?: "WFO"
        val punch = state.togglePunch(
            employeeId = employee.id,
            mode = mode,
            source = "Mobile App",
            latitude = call.body.double("latitude"),
            longitude = call.body.double("longitude"),
        )
        val clockedIn = punch.type == "In"
        success {
            put("action", if (clockedIn) "clocked_in" else "clocked_out")
            put(
                "message",
                "${employee.name} clocked ${if (clockedIn) "in" else "out"} at ${punch.at.format(PUNCH_CLOCK_TIME)} ($mode)"
            )
        }
    }

    api("GET", "hrm/attendance/dashboard") { call ->
        val state = call.state
        val employeeId = call.queryInt("employee_id", null) ?: return@api failure(400, "employee_id is required")
        val employee = state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val month = parseMonth(call.query["month"])
        val today = LocalDate.now()
        val days = (1..month.lengthOfMonth()).map { state.dayAttendance(employeeId, month.atDay(it)) }
        val tier1 = state.regularizations.filter { it.managerId == employeeId && it.status == "Pending" }
        success {
            putJsonObject("data") {
                state.rosterOf(employeeId)?.let { roster ->
                    putJsonObject("roster") {
                        put("shift_name", roster.shiftName)
                        put("start_time", roster.startTime)
                        put("end_time", roster.endTime)
                    }
                }
                putJsonArray("calendar") {
                    for (d in days) addJsonObject {
                        put("date", d.date.toString())
                        put("status", d.status)
                        d.mode?.let { put("mode", it) }
                        d.checkIn?.let { put("in", it) }
                        d.checkOut?.let { put("out", it) }
                        put("is_holiday", d.holiday != null)
                        d.holiday?.let { put("holiday_name", it.name) }
                    }
                }
                putJsonObject("summary") {
                    val counts = days.groupingBy { it.status.lowercase().replace(' ', '_') }.eachCount()
                    val always = listOf("present", "absent", "missed_punch", "on_leave", "holiday", "weekend")
                    for (key in always) put(key, counts[key] ?: 0)
                    for ((key, count) in counts) if (key !in always) put(key, count)
                    put("total_punches", days.sumOf { it.punches.size })
                }
                putJsonArray("logs") {
                    for (d in days.filter { it.punches.isNotEmpty() }.reversed()) addJsonObject {
                        put("date", d.date.toString())
                        d.checkIn?.let { put("in_time", it) }
                        d.checkOut?.let { put("out_time", it) }
                        put("status", d.status)
                        put("mode", d.mode ?: "WFO")
                        put("total_punches", d.punches.size)
                        d.punches.firstNotNullOfOrNull { it.facility }?.let { put("facility_no", it) }
                        put("record_type", d.punches.first().source)
                        put("is_holiday", d.holiday != null)
                        d.holiday?.let { put("holiday_name", it.name) }
                    }
                }
                putJsonArray("upcoming_holidays") {
                    for (h in state.holidays.filter { !it.date.isBefore(today) }.sortedBy { it.date }.take(5)) addJsonObject {
                        put("name", h.name)
                        put("holiday_date", h.date.toString())
                        put("formatted_date", h.date.format(HOLIDAY_DATE))
                    }
                }
                putJsonArray("regularizations") {
                    for (r in state.regularizations.filter { it.employeeId == employeeId }.reversed()) add(regularizationJson(r, state))
                }
                putJsonObject("pending_approvals") {
                    putJsonArray("tier1") { for (r in tier1) add(regularizationJson(r, state)) }
                    putJsonArray("tier2") {}
                    put("total_pending", tier1.size)
                    put("is_manager", state.directReports(employeeId).isNotEmpty())
                    put("is_hr", employee.department.equals("HR", ignoreCase = true))
                }
            }
        }
    }

    api("GET", "mobile/attendance/history") { call ->
        val state = call.state
        val employeeId = call.queryInt("employee_id", null) ?: return@api failure(400, "employee_id is required")
        state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val now = YearMonth.now()
        val monthNumber = call.queryInt("month", now.monthValue)!!
        val year = call.queryInt("year", now.year)!!
        if (monthNumber !in 1..12) return@api failure(400, "month must be 1 to 12")
        val month = YearMonth.of(year, monthNumber)
        success {
            putJsonObject("data") {
                put("year", year)
                put("month", monthNumber)
                put("daysInMonth", month.lengthOfMonth())
                // 1 = Monday ... 7 = Sunday, for the first day of the month.
                put("startingDayOfWeek", month.atDay(1).dayOfWeek.value)
                putJsonObject("history") {
                    for (day in 1..month.lengthOfMonth()) {
                        val d = state.dayAttendance(employeeId, month.atDay(day))
                        putJsonObject(d.date.toString()) {
                            put("date", d.date.toString())
                            put("check_in", d.checkIn)
                            put("check_out", d.checkOut)
                            put("mode", d.mode)
                            put("status", d.status)
                        }
                    }
                }
            }
        }
    }

    api("POST", "hrm/attendance/regularize") { call ->
        val state = call.state
        val body = call.body
        val employeeId = body.int("employee_id") ?: call.signedInUser()?.id
            ?: return@api failure(400, "employee_id is required")
        val employee = state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val date = parseDate(body.str("date"), "date")
        val inTime = parseTimeOfDay(body.str("in_time"), "in_time")
        val outTime = parseTimeOfDay(body.str("out_time"), "out_time")
        val reason = body.str("reason")?.trim() ?: ""
        if (reason.isEmpty()) return@api failure(400, "reason is required")
        val manager = state.managerOf(employee) ?: return@api failure(422, "${employee.name} has no reporting manager")
        val request = Regularization(
            id = state.nextId(),
            employeeId = employee.id,
            date = date,
            inTime = inTime,
            outTime = outTime,
            type = body.str("regularization_type") ?: "Missed Punch",
            reason = reason,
            managerId = manager.id,
            createdAt = LocalDateTime.now().withNano(0),
        )
        state.regularizations += request
        success {
            put("message", "Regularization request for $date sent to ${manager.name}")
            put("regularization_id", request.id)
        }
    }

    api("POST", "hrm/attendance/regularization/action") { call ->
        val state = call.state
        val user = call.signedInUser() ?: return@api notSignedIn()
        val id = call.body.int("regularization_id") ?: return@api failure(400, "regularization_id is required")
        val action = call.body.str("action")?.trim()?.lowercase() ?: ""
        if (action != "approve" && action != "reject") return@api failure(400, "action must be approve or reject")
        val request = state.regularizations.firstOrNull { it.id == id }
            ?: return@api failure(404, "Regularization $id not found")
        if (request.managerId != user.id) {
            val managerName = state.userById(request.managerId)?.name ?: "the reporting manager"
            return@api failure(403, "Only $managerName can act on regularization $id")
        }
        if (request.status != "Pending") return@api failure(409, "Regularization $id is already ${request.status.lowercase()}")
        request.status = if (action == "approve") "Approved" else "Rejected"
        request.managerRemarks = call.body.str("remarks") ?: ""
        request.actedAt = LocalDateTime.now().withNano(0)
        if (action == "approve") applyRegularization(state, request)
        success { put("message", "Regularization $id ${request.status.lowercase()}") }
    }
}
