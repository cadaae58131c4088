// Stand-in for the ERP backend: leave types, balances, calculation, applications, approvals and the team schedule.
package erpstub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val LEAVE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

/** Calendar days from [start] to [end], less weekends and [holidays]; a half day is [start] only. */
fun calculateLeave(start: LocalDate, end: LocalDate, isHalfDay: Boolean, holidays: List<Holiday>): LeaveCalculation {
    val last = if (isHalfDay) start else end
    val weekends = mutableListOf<LocalDate>()
    val offDays = mutableListOf<Holiday>()
    val working = mutableListOf<LocalDate>()
    var date = start
    while (!date.isAfter(last)) {
        val holiday = holidays.firstOrNull { it.date == date }
        when {
            isWeekend(date) -> weekends += date
            holiday != null -> offDays += holiday
            else -> working += date
        }
        date = date.plusDays(1)
    }
    return LeaveCalculation(start, last, isHalfDay, weekends, offDays, working)
}

/** One leave type's balance for an employee and year. */
class LeaveBalance(val type: LeaveType, val opening: Double, val accrued: Double, val availed: Double, val pending: Double) {
    val closing: Double get() = opening + accrued - availed
    val available: Double get() = opening + accrued - availed - pending
}

/**
 * Balances of [employeeId] for [year]: the opening balance from the seed; accrued = the monthly rate for
 * each month of the year begun so far (capped at the annual quota), or the whole quota for types without
 * a rate; availed = approved days, pending = pending days of applications starting in that year.
 */
fun ErpState.leaveBalances(employeeId: Int, year: Int): List<LeaveBalance> {
    val today = LocalDate.now()
    val monthsBegun = when {
        year < today.year -> 12
        year == today.year -> today.monthValue
        else -> 0
    }
    return leaveTypes.map { type ->
        val accrued = when {
            type.monthlyAccrualRate != null -> minOf(type.annualQuota, type.monthlyAccrualRate * monthsBegun)
            else -> type.annualQuota
        }
        val ofYear = leaves.filter {
            it.employeeId == employeeId && it.leaveTypeCode.equals(type.code, ignoreCase = true) &&
                it.calculation.start.year == year
        }
        LeaveBalance(
            type = type,
            opening = leaveOpenings[Triple(employeeId, type.code, year)] ?: 0.0,
            accrued = accrued,
            availed = ofYear.filter { it.status == "APPROVED" }.sumOf { it.calculation.netDays },
            pending = ofYear.filter { it.status == "PENDING" }.sumOf { it.calculation.netDays },
        )
    }
}

private fun days(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

/** Other employees of the same manager whose pending or approved leave overlaps [request]. */
private fun teamOverlaps(state: ErpState, request: LeaveRequest): List<LeaveRequest> {
    val employee = state.userById(request.employeeId) ?: return emptyList()
    val managerId = employee.managerId ?: return emptyList()
    return state.leaves.filter { other ->
        other.id != request.id && other.employeeId != request.employeeId &&
            state.userById(other.employeeId)?.managerId == managerId &&
            (other.status == "PENDING" || other.status == "APPROVED") &&
            !other.calculation.start.isAfter(request.calculation.end) &&
            !other.calculation.end.isBefore(request.calculation.start)
    }
}

/** A leave application as the app's LeaveApplication DTO; [depth] 0 is the employee's own view. */
private fun leaveJson(state: ErpState, l: LeaveRequest, depth: Int): JsonObject = buildJsonObject {
    val employee = state.userById(l.employeeId)
    val type = state.leaveType(l.leaveTypeCode)
    val approver = l.approverId?.let { state.userById(it) }
    val c = l.calculation
    put("id", l.id)
    put("employee_id", l.employeeId)
    type?.let { put("leave_type_id", it.id) }
    put("leave_type_code", l.leaveTypeCode)
    put("start_date", c.start.toString())
    put("end_date", c.end.toString())
    put("is_half_day", if (c.isHalfDay) 1 else 0)
    put("half_day_type", l.halfDayType)
    put("total_calendar_days", c.totalCalendarDays)
    put("excluded_weekends_count", c.weekends.size)
    put("excluded_holidays_count", c.holidays.size)
    put("net_leave_days", c.netDays)
    put("total_days", c.totalCalendarDays)
    put("reason", l.reason)
    l.contactDetails?.let { put("contact_details", it) }
    l.handoverColleagueId?.let { id ->
        put("handover_colleague_id", id)
        state.userById(id)?.let { put("handover_colleague_name", it.name) }
    }
    l.proofDocumentUrl?.let { put("proof_document_url", it) }
    put("status", l.status)
    l.approverId?.let { put("approver_id", it) }
    approver?.let { put("approver_name", it.name) }
    l.approverRemarks?.let { put("approver_remarks", it) }
    put("applied_at", l.appliedAt.format(LEAVE_TIMESTAMP))
    l.actedAt?.let { put("acted_at", it.format(LEAVE_TIMESTAMP)) }
    employee?.let { e ->
        put("first_name", e.firstName)
        put("last_name", e.lastName)
        put("employee_name", e.name)
        e.designation?.let { put("position", it) }
        e.department?.let { put("department_name", it) }
        state.managerOf(e)?.let { put("reporting_manager_name", it.name) }
    }
    type?.let { put("leave_type_name", it.name) }
    val overlaps = teamOverlaps(state, l)
    put("team_overlap_count", overlaps.size)
    putJsonArray("team_overlaps") {
        for (o in overlaps) addJsonObject {
            val colleague = state.userById(o.employeeId)
            put("id", o.id)
            put("employee_id", o.employeeId)
            put("employee_name", colleague?.name ?: "")
            colleague?.designation?.let { put("position", it) }
            colleague?.department?.let { put("department_name", it) }
            put("leave_type_code", o.leaveTypeCode)
            put("start_date", o.calculation.start.toString())
            put("end_date", o.calculation.end.toString())
            put("net_leave_days", o.calculation.netDays)
            put("status", o.status)
        }
    }
    put("hierarchy_depth", depth)
    put("hierarchy_relation", when (depth) {
        0 -> "Self"
        1 -> "Direct report"
        else -> "Indirect report (level $depth)"
    })
}

private fun calculationJson(c: LeaveCalculation): JsonObject = buildJsonObject {
    put("start_date", c.start.toString())
    put("end_date", c.end.toString())
    put("is_half_day", c.isHalfDay)
    put("total_calendar_days", c.totalCalendarDays)
    put("excluded_weekends_count", c.weekends.size)
    put("excluded_holidays_count", c.holidays.size)
    put("net_leave_days", c.netDays)
    putJsonArray("excluded_breakdown") {
        val excluded = c.weekends.map { Triple(it, "WEEKEND", it.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, Locale.US)) } +
            c.holidays.map { Triple(it.date, "HOLIDAY", it.name) }
        for ((date, type, reason) in excluded.sortedBy { it.first }) addJsonObject {
            put("date", date.toString())
            put("type", type)
            put("reason", reason)
        }
    }
    putJsonArray("working_dates") { c.workingDates.forEach { add(it.toString()) } }
}

/** The request's leave type, dates and calculation, read from a calculate/apply body. */
private class LeaveInput(val employee: StubUser, val type: LeaveType, val calculation: LeaveCalculation)

/** The input, or the failure to answer instead. */
private fun readLeaveInput(call: Call): Pair<LeaveInput?, Reply?> {
    val body = call.body
    val employeeId = body.int("employee_id") ?: call.signedInUser()?.id
        ?: return null to failure(400, "employee_id is required")
    val employee = call.state.userById(employeeId) ?: return null to failure(404, "Employee $employeeId not found")
    val code = body.str("leave_type_code") ?: return null to failure(400, "leave_type_code is required")
    val type = call.state.leaveType(code) ?: return null to failure(404, "Leave type $code not found")
    val halfDay = body.flag("is_half_day") ?: false
    val start = parseDate(body.str("start_date"), "start_date")
    val end = if (halfDay) start else parseDate(body.str("end_date"), "end_date")
    if (end.isBefore(start)) return null to failure(400, "end_date is before start_date")
    return LeaveInput(employee, type, calculateLeave(start, end, halfDay, call.state.holidays)) to null
}

/** Errors that stop an application, and warnings that do not. */
private fun validate(state: ErpState, input: LeaveInput): Pair<List<String>, List<String>> {
    val errors = mutableListOf<String>()
    val warnings = mutableListOf<String>()
    val c = input.calculation
    val balance = state.leaveBalances(input.employee.id, c.start.year).first { it.type == input.type }
    if (c.netDays <= 0.0) errors += "The selected dates contain no working day"
    if (c.netDays > balance.available) {
        errors += "Insufficient ${input.type.code} balance: ${days(balance.available)} days available, ${days(c.netDays)} requested"
    }
    input.type.advanceNoticeDays?.let { notice ->
        if (c.start.isBefore(LocalDate.now().plusDays(notice.toLong()))) {
            warnings += "${input.type.name} needs $notice days' notice"
        }
    }
    input.type.maxConsecutiveDays?.let { max ->
        if (c.netDays > max) warnings += "${input.type.name} is limited to $max consecutive days"
    }
    return errors to warnings
}

fun ErpStubServer.registerLeaveRoutes() {
    api("GET", "hrm/leave-types") { call ->
        success {
            putJsonArray("data") {
                for (t in call.state.leaveTypes) addJsonObject {
                    put("id", t.id)
                    put("code", t.code)
                    put("name", t.name)
                    put("category", t.category)
                    put("annual_quota", t.annualQuota)
                    put("monthly_accrual_rate", t.monthlyAccrualRate)
                    put("max_consecutive_days", t.maxConsecutiveDays)
                    put("advance_notice_days", t.advanceNoticeDays)
                    put("default_days_per_year", t.defaultDaysPerYear)
                    put("is_paid", if (t.isPaid) 1 else 0)
                    t.description?.let { put("description", it) }
                }
            }
        }
    }

    api("GET", "hrm/leaves/summary") { call ->
        val state = call.state
        val employeeId = call.queryInt("employee_id", null) ?: call.signedInUser()?.id
            ?: return@api failure(400, "employee_id is required")
        val employee = state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val year = call.queryInt("year", LocalDate.now().year)!!
        val balances = state.leaveBalances(employeeId, year)
        val plAvailed = balances.firstOrNull { it.type.code == "PL" }?.availed ?: 0.0
        success {
            put("employee_id", employeeId)
            put("year", year)
            put("employment_status", employee.employmentStatus)
            putJsonObject("balances") {
                for (b in balances) putJsonObject(b.type.code) {
                    put("code", b.type.code)
                    put("name", b.type.name)
                    put("category", b.type.category)
                    put("opening", b.opening)
                    put("accrued", b.accrued)
                    put("availed", b.availed)
                    put("pending", b.pending)
                    put("closing", b.closing)
                    put("available", b.available)
                    put("is_paid", b.type.isPaid)
                }
            }
            putJsonObject("compliance") {
                put("employment_status", employee.employmentStatus)
                put("min_pl_availed_target", state.leavePolicy.minPlAvailedTarget)
                put("pl_availed_count", plAvailed)
                put("min_pl_remaining_to_avail", maxOf(0.0, state.leavePolicy.minPlAvailedTarget - plAvailed))
                put("max_carry_forward_limit", state.leavePolicy.maxCarryForwardLimit)
            }
            putJsonArray("colleagues") {
                val team = if (employee.managerId == null) emptyList() else
                    state.users.filter { it.managerId == employee.managerId && it.id != employee.id && !it.isKiosk }
                for (c in team) addJsonObject {
                    put("id", c.id)
                    put("name", c.name)
                    c.designation?.let { put("position", it) }
                }
            }
        }
    }

    api("POST", "hrm/leaves/calculate") { call ->
        val (input, problem) = readLeaveInput(call)
        if (input == null) return@api problem!!
        val (errors, warnings) = validate(call.state, input)
        val balance = call.state.leaveBalances(input.employee.id, input.calculation.start.year).first { it.type == input.type }
        success {
            put("calculation", calculationJson(input.calculation))
            putJsonObject("validation") {
                put("is_valid", errors.isEmpty())
                put("available_balance", balance.available)
                put("requested_days", input.calculation.netDays)
                putJsonArray("errors") { errors.forEach { add(it) } }
                putJsonArray("warnings") { warnings.forEach { add(it) } }
            }
        }
    }

    api("POST", "hrm/leaves/apply") { call ->
        val state = call.state
        val (input, problem) = readLeaveInput(call)
        if (input == null) return@api problem!!
        val (errors, warnings) = validate(state, input)
        if (errors.isNotEmpty()) return@api failure(422, errors.joinToString("; "))
        val manager = state.managerOf(input.employee)
            ?: return@api failure(422, "${input.employee.name} has no reporting manager to approve the leave")
        val body = call.body
        val request = LeaveRequest(
            id = state.nextId(),
            employeeId = input.employee.id,
            leaveTypeCode = input.type.code,
            calculation = input.calculation,
            halfDayType = if (input.calculation.isHalfDay) body.str("half_day_type") ?: "FIRST_HALF" else "NONE",
            reason = body.str("reason") ?: "",
            contactDetails = body.str("contact_details"),
            handoverColleagueId = body.int("handover_colleague_id"),
            proofDocumentUrl = body.str("proof_document_url"),
            approverId = manager.id,
            appliedAt = LocalDateTime.now().withNano(0),
            status = "PENDING",
        )
        state.leaves += request
        success {
            put("message", "${input.type.name} for ${days(input.calculation.netDays)} days sent to ${manager.name}")
            put("application_id", request.id)
            put("net_leave_days", input.calculation.netDays)
            putJsonArray("warnings") { warnings.forEach { add(it) } }
        }
    }

    api("GET", "hrm/leaves/history") { call ->
        val state = call.state
        val employeeId = call.queryInt("employee_id", null) ?: call.signedInUser()?.id
            ?: return@api failure(400, "employee_id is required")
        state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val mine = state.leaves.filter { it.employeeId == employeeId }.sortedByDescending { it.appliedAt }
        success { putJsonArray("data") { mine.forEach { add(leaveJson(state, it, 0)) } } }
    }

    api("POST", "hrm/leaves/{id}/cancel") { call ->
        val state = call.state
        val id = call.pathParams["id"]?.toIntOrNull() ?: return@api failure(400, "Application id must be a number")
        val actorId = call.body.int("actor_id") ?: call.signedInUser()?.id ?: return@api failure(400, "actor_id is required")
        val request = state.leaves.firstOrNull { it.id == id } ?: return@api failure(404, "Leave application $id not found")
        if (request.employeeId != actorId) return@api failure(403, "Only the applicant can cancel leave application $id")
        if (request.status != "PENDING" && request.status != "APPROVED") {
            return@api failure(409, "Leave application $id is already ${request.status.lowercase()}")
        }
        request.status = "CANCELLED"
        request.approverRemarks = call.body.str("remarks") ?: request.approverRemarks
        request.actedAt = LocalDateTime.now().withNano(0)
        success { put("message", "Leave application $id cancelled") }
    }

    api("POST", "hrm/leaves/{id}/action") { call ->
        val state = call.state
        val id = call.pathParams["id"]?.toIntOrNull() ?: return@api failure(400, "Application id must be a number")
        val actorId = call.body.int("actor_id") ?: call.signedInUser()?.id ?: return@api failure(400, "actor_id is required")
        val action = call.body.str("action")?.trim()?.uppercase() ?: ""
        if (action != "APPROVE" && action != "REJECT") return@api failure(400, "action must be APPROVE or REJECT")
        val request = state.leaves.firstOrNull { it.id == id } ?: return@api failure(404, "Leave application $id not found")
        if (request.approverId != actorId) {
            val managerName = request.approverId?.let { state.userById(it)?.name } ?: "the reporting manager"
            return@api failure(403, "Only $managerName can act on leave application $id")
        }
        if (request.status != "PENDING") return@api failure(409, "Leave application $id is already ${request.status.lowercase()}")
        request.status = if (action == "APPROVE") "APPROVED" else "REJECTED"
        request.approverRemarks = call.body.str("remarks") ?: ""
        request.actedAt = LocalDateTime.now().withNano(0)
        success { put("message", "Leave application $id ${request.status.lowercase()}") }
    }

    // The pending applications the manager (manager_id, else the signed-in user) has to act on.
    api("GET", "hrm/leaves/pending") { call ->
        val state = call.state
        val managerId = call.queryInt("manager_id", null) ?: call.signedInUser()?.id
            ?: return@api failure(400, "manager_id is required")
        val pending = state.leaves.filter { it.approverId == managerId && it.status == "PENDING" }
        success { putJsonArray("data") { pending.forEach { add(leaveJson(state, it, 1)) } } }
    }

    // Every pending application of the employees anywhere below the signed-in user, with their depth.
    api("GET", "hrm/leaves/pending/all") { call ->
        val state = call.state
        val user = call.signedInUser() ?: return@api notSignedIn()
        val below = state.leaves.filter { it.status == "PENDING" }.mapNotNull { l ->
            val employee = state.userById(l.employeeId) ?: return@mapNotNull null
            state.depthBelow(user.id, employee)?.let { l to it }
        }
        success { putJsonArray("data") { for ((l, depth) in below) add(leaveJson(state, l, depth)) } }
    }

    api("GET", "hrm/leaves/team-schedule") { call ->
        val state = call.state
        val month = parseMonth(call.query["month"])
        val departmentId = call.queryInt("department_id", null)
        val first = month.atDay(1)
        val last = month.atEndOfMonth()
        val inMonth = state.leaves.filter { l ->
            val employee = state.userById(l.employeeId)
            (l.status == "PENDING" || l.status == "APPROVED") && employee != null &&
                (departmentId == null || state.departmentIdOf(employee) == departmentId) &&
                !l.calculation.start.isAfter(last) && !l.calculation.end.isBefore(first)
        }.sortedBy { it.calculation.start }
        success {
            put("month", month.toString())
            putJsonArray("data") {
                for (l in inMonth) addJsonObject {
                    val employee = state.userById(l.employeeId)!!
                    put("id", l.id)
                    put("employee_id", l.employeeId)
                    put("employee_name", employee.name)
                    employee.designation?.let { put("position", it) }
                    employee.department?.let { put("department_name", it) }
                    put("leave_type_code", l.leaveTypeCode)
                    put("start_date", l.calculation.start.toString())
                    put("end_date", l.calculation.end.toString())
                    put("net_leave_days", l.calculation.netDays)
                    put("is_half_day", l.calculation.isHalfDay)
                    put("half_day_type", l.halfDayType)
                    put("status", l.status)
                    put("reason", l.reason)
                    employee.avatarUrl?.let { put("avatar", it) }
                }
            }
        }
    }
}
