// Stand-in for the ERP backend: the weekly timesheet matrix, saving and locking it, and the managers' approvals.
package erpstub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

private val SUBMITTED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

private fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0

/** One task's week for an employee: per day, the hours allocated and the log, if any. */
private class TaskWeek(val task: TimesheetTask, val allocated: List<Double>, val logs: List<TimesheetLog?>)

/** The Monday of the week [weekOffset] weeks from the current one. */
private fun weekStart(weekOffset: Int): LocalDate =
    LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(weekOffset.toLong())

/**
 * The rows of [employeeId]'s week starting [start]: the tasks planned for the employee, and any other
 * task the employee logged on that week. A day's allocation is the saved one when positive, else the plan.
 */
private fun ErpState.timesheetWeek(employeeId: Int, start: LocalDate): List<TaskWeek> {
    val dates = (0..6).map { start.plusDays(it.toLong()) }
    val weekLogs = timesheetLogs.filter { it.employeeId == employeeId && it.workDate in dates }
    val tasks = timesheetTasks.filter {
        (employeeId in it.employeeIds && it.dailyAllocation != null) || weekLogs.any { l -> l.taskId == it.id }
    }.sortedBy { it.id }
    return tasks.map { task ->
        val logs = dates.map { d -> weekLogs.firstOrNull { it.taskId == task.id && it.workDate == d } }
        val allocated = dates.indices.map { i ->
            logs[i]?.allocated?.takeIf { it > 0.0 } ?: task.dailyAllocation?.getOrNull(i) ?: 0.0
        }
        TaskWeek(task, allocated, logs)
    }
}

private fun projectName(project: Project?): String = project?.name ?: "General Work"

/** A submission as TimesheetApprovalItem: the week's totals against its allocation. */
private fun approvalItemJson(state: ErpState, t: TimesheetSubmission, depth: Int): JsonObject = buildJsonObject {
    val employee = state.userById(t.employeeId)
    val week = state.timesheetWeek(t.employeeId, t.startDate)
    val logs = week.flatMap { w -> w.logs.filterNotNull() }
    val total = round2(logs.sumOf { it.logged })
    val projectHours = round2(logs.filter { it.projectId > 0 }.sumOf { it.logged })
    val allocated = week.sumOf { it.allocated.sum() }
    val utilization = if (allocated > 0.0) round2(total / allocated * 100.0) else 100.0
    val mainProject = logs.filter { it.projectId > 0 }.groupBy { it.projectId }
        .maxByOrNull { (_, l) -> l.sumOf { it.logged } }?.key?.let { id -> state.projects.firstOrNull { it.id == id } }
    put("id", t.id)
    put("employee_id", t.employeeId)
    employee?.let { e ->
        put("first_name", e.firstName)
        put("last_name", e.lastName)
        put("emp_code", e.employeeCode)
        e.department?.let { put("department_name", it) }
        e.designation?.let { put("position", it) }
    }
    mainProject?.let { p ->
        put("project_id", p.id)
        put("project_name", p.name)
        put("project_code", p.code)
        p.companyName?.let { put("company_name", it) }
    }
    put("work_date", t.startDate.toString())
    put("hours_worked", total)
    put("description", "Week ${t.startDate} to ${t.endDate}: ${logs.size} entries, $allocated h allocated")
    put("status", t.status)
    put("project_hours", projectHours)
    put("general_hours", round2(total - projectHours))
    put("total_weekly_hours", total)
    put("project_utilization_pct", utilization)
    put("is_below_80", total < 0.8 * allocated)
    put("hierarchy_depth", depth)
    put("hierarchy_relation", if (depth == 1) "Direct report" else "Indirect report (level $depth)")
    put("submitted_at", t.submittedAt.format(SUBMITTED_AT))
}

/** Sets the submission's status if [approverId] is its approver and it still waits for approval. */
private fun actOnSubmission(call: Call, newStatus: String): Reply {
    val state = call.state
    val id = call.pathParams["id"]?.toIntOrNull() ?: return failure(400, "Timesheet id must be a number")
    val approverId = call.body.int("approver_id") ?: call.signedInUser()?.id ?: return failure(400, "approver_id is required")
    val submission = state.timesheetSubmissions.firstOrNull { it.id == id } ?: return failure(404, "Timesheet $id not found")
    if (submission.approverId != approverId) {
        val managerName = state.userById(submission.approverId)?.name ?: "the reporting manager"
        return failure(403, "Only $managerName can act on timesheet $id")
    }
    if (submission.status != "pending_l1") return failure(409, "Timesheet $id is already ${submission.status}")
    submission.status = newStatus
    submission.approverRemarks = call.body.str("remarks") ?: ""
    submission.actedAt = LocalDateTime.now().withNano(0)
    val week = "${submission.startDate} to ${submission.endDate}"
    return success { put("message", if (newStatus == "rejected") "Timesheet $id rejected; week $week is open again" else "Timesheet $id $newStatus") }
}

fun ErpStubServer.registerTimesheetRoutes() {
    api("GET", "projects/my-timesheet/data") { call ->
        val state = call.state
        val user = call.signedInUser() ?: return@api notSignedIn()
        val start = weekStart(call.queryInt("weekOffset", 0)!!)
        val dates = (0..6).map { start.plusDays(it.toLong()) }
        val week = state.timesheetWeek(user.id, start)
        val submission = state.lockingSubmission(user.id, start)
        val shown = week.map { it.task.id }
        success {
            putJsonObject("data") {
                put("startDate", start.toString())
                put("endDate", dates.last().toString())
                putJsonArray("matrix") {
                    for (w in week) addJsonObject {
                        val project = state.projects.firstOrNull { it.id == w.task.projectId }
                        put("task_id", w.task.id)
                        put("project_id", w.task.projectId)
                        put("project_name", projectName(project))
                        project?.let { put("project_code", it.code) }
                        w.task.stage?.let { put("stage", it) }
                        put("title", w.task.title)
                        put("status", w.task.status)
                        putJsonObject("days") {
                            dates.forEachIndexed { i, date ->
                                val log = w.logs[i]
                                val leave = state.approvedLeaveOn(user.id, date)
                                putJsonObject(date.toString()) {
                                    put("allocated", w.allocated[i])
                                    put("logged", log?.logged ?: 0.0)
                                    put("original_logged", log?.logged ?: 0.0)
                                    log?.reason?.let { put("reason", it) }
                                    log?.statusUpdate?.let { put("statusUpdate", it) }
                                    put("is_leave", log?.isLeave ?: if (leave != null) 1 else 0)
                                    put("is_half_day", log?.isHalfDay ?: if (leave?.calculation?.isHalfDay == true) 1 else 0)
                                    log?.earlyLeaveReason?.let { put("early_leave_reason", it) }
                                    log?.let { put("ts_id", it.id) }
                                    put("ts_status", submission?.status ?: "draft")
                                }
                            }
                        }
                    }
                }
                putJsonArray("availableTasks") {
                    for (t in state.timesheetTasks.filter { user.id in it.employeeIds && it.id !in shown }) addJsonObject {
                        put("id", t.id)
                        put("title", t.title)
                        state.projects.firstOrNull { it.id == t.projectId }?.let { put("project_code", it.code) }
                        put("project_id", t.projectId)
                        t.stage?.let { put("stage", it) }
                    }
                }
                put("isWeekLocked", submission != null)
                putJsonObject("dailyAttendance") {
                    for (date in dates) {
                        val d = state.dayAttendance(user.id, date)
                        putJsonObject(date.toString()) {
                            put("date", date.toString())
                            d.checkIn?.let { put("check_in", it) }
                            d.checkOut?.let { put("check_out", it) }
                            put("status", d.status)
                            d.mode?.let { put("mode", it) }
                            d.holiday?.let { put("remarks", it.name) }
                            put("attendance_hours", d.hours)
                        }
                    }
                }
                put("weeklyCriteriaHours", state.weeklyCriteriaHours)
            }
        }
    }

    api("POST", "projects/my-timesheet/save") { call ->
        val state = call.state
        val user = call.signedInUser() ?: return@api notSignedIn()
        val entries = call.body["entries"]?.jsonArray?.map { it.jsonObject }
            ?: return@api failure(400, "entries is required")
        // Checked first, so a request with a bad entry changes nothing.
        for (e in entries) {
            val date = parseDate(e.str("work_date"), "work_date")
            val taskId = e.str("task_id")?.trim()?.toIntOrNull() ?: return@api failure(400, "task_id must be a task number")
            state.timesheetTasks.firstOrNull { it.id == taskId } ?: return@api failure(404, "Task $taskId not found")
            if (e.double("logged") == null) return@api failure(400, "logged is required")
            val start = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            if (state.lockingSubmission(user.id, start) != null) {
                return@api failure(409, "The week of $start is locked")
            }
        }
        for (e in entries) {
            val date = LocalDate.parse(e.str("work_date")!!.trim())
            val task = state.timesheetTasks.first { it.id == e.str("task_id")!!.trim().toInt() }
            val log = state.timesheetLogs.firstOrNull { it.employeeId == user.id && it.taskId == task.id && it.workDate == date }
                ?: TimesheetLog(state.nextId(), user.id, task.id, date, task.projectId, 0.0).also { state.timesheetLogs += it }
            log.projectId = e.int("project_id")?.takeIf { it > 0 } ?: task.projectId
            log.logged = e.double("logged")!!
            log.allocated = e.double("allocated") ?: 0.0
            log.reason = e.str("reason")
            log.statusUpdate = e.str("task_status_update")
            log.isLeave = e.int("is_leave") ?: 0
            log.isHalfDay = e.int("is_half_day") ?: 0
            log.earlyLeaveReason = e.str("early_leave_reason")
            log.statusUpdate?.let { task.status = it }
        }
        success { put("message", "Saved ${entries.size} timesheet entries") }
    }

    api("POST", "projects/my-timesheet/lock") { call ->
        val state = call.state
        val user = call.signedInUser() ?: return@api notSignedIn()
        val body = call.body
        val start = parseDate(body.str("start_date") ?: body.str("startDate"), "start_date")
        val end = (body.str("end_date") ?: body.str("endDate"))?.takeIf { it.isNotBlank() }
            ?.let { parseDate(it, "end_date") } ?: start.plusDays(6)
        if (state.lockingSubmission(user.id, start) != null) return@api failure(409, "The week of $start is already locked")
        val manager = state.managerOf(user) ?: return@api failure(422, "${user.name} has no reporting manager to approve the timesheet")
        val submission = TimesheetSubmission(
            id = state.nextId(),
            employeeId = user.id,
            approverId = manager.id,
            startDate = start,
            endDate = end,
            submittedAt = LocalDateTime.now().withNano(0),
            status = "pending_l1",
        )
        state.timesheetSubmissions += submission
        success {
            put("message", "Week $start to $end locked and sent to ${manager.name}")
            put("submission_id", submission.id)
        }
    }

    // Registered before "pending/{managerId}" so that "all" is not read as a manager id.
    api("GET", "hrm/timesheets/pending/all") { call ->
        val state = call.state
        val user = call.signedInUser() ?: return@api notSignedIn()
        val below = state.timesheetSubmissions.filter { it.status == "pending_l1" }.mapNotNull { t ->
            val employee = state.userById(t.employeeId) ?: return@mapNotNull null
            state.depthBelow(user.id, employee)?.let { t to it }
        }
        success { putJsonArray("data") { for ((t, depth) in below) add(approvalItemJson(state, t, depth)) } }
    }

    api("GET", "hrm/timesheets/pending/{managerId}") { call ->
        val state = call.state
        val managerId = call.pathParams["managerId"]?.toIntOrNull() ?: return@api failure(400, "managerId must be a number")
        val pending = state.timesheetSubmissions.filter { it.approverId == managerId && it.status == "pending_l1" }
        success { putJsonArray("data") { pending.forEach { add(approvalItemJson(state, it, 1)) } } }
    }

    api("POST", "hrm/timesheets/{id}/approve-l1") { call -> actOnSubmission(call, "approved_l1") }

    // The app sends rejections here, with status "REJECTED".
    api("POST", "hrm/timesheets/{id}/approve") { call ->
        val status = (call.body.str("status") ?: "REJECTED").trim().lowercase()
        if (status !in listOf("rejected", "approved", "approved_l1")) return@api failure(400, "status must be REJECTED, APPROVED or APPROVED_L1")
        actOnSubmission(call, status)
    }

    api("GET", "hrm/timesheets/submission/{id}/details") { call ->
        val state = call.state
        val id = call.pathParams["id"]?.toIntOrNull() ?: return@api failure(400, "Submission id must be a number")
        val t = state.timesheetSubmissions.firstOrNull { it.id == id } ?: return@api failure(404, "Timesheet $id not found")
        val logs = state.timesheetLogs.filter {
            it.employeeId == t.employeeId && !it.workDate.isBefore(t.startDate) && !it.workDate.isAfter(t.endDate) && it.logged > 0.0
        }.sortedWith(compareBy({ it.workDate }, { it.taskId }))
        success {
            putJsonObject("data") {
                put("id", t.id)
                put("employee_name", state.userById(t.employeeId)?.name ?: "")
                put("start_date", t.startDate.toString())
                put("end_date", t.endDate.toString())
                put("total_hours", round2(logs.sumOf { it.logged }))
                put("status", t.status)
                putJsonArray("logs") {
                    for (l in logs) addJsonObject {
                        val task = state.timesheetTasks.firstOrNull { it.id == l.taskId }
                        val project = state.projects.firstOrNull { it.id == l.projectId }
                        put("id", l.id)
                        put("work_date", l.workDate.toString())
                        project?.let { put("project_id", it.id) }
                        put("project_name", projectName(project))
                        put("hours_worked", l.logged)
                        put("description", listOfNotNull(task?.title, l.reason).joinToString(": "))
                        put("is_project_work", if (l.projectId > 0) 1 else 0)
                    }
                }
            }
        }
    }
}
