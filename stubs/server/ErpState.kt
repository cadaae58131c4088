// Stand-in for the ERP backend: the in-memory state, seeded from seed.json at start (its dates moved to the current week).
package erpstub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

class StubUser(
    val id: Int,
    val employeeCode: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val roleId: Int,
    val roleName: String,
    val designation: String?,
    val department: String?,
    val managerId: Int?,
    val isKiosk: Boolean,
    val kioskName: String?,
    val branchId: Int?,
    val branchName: String?,
    val adminPin: String?,
    val avatarUrl: String?,
    val employmentStatus: String,
) {
    val name: String get() = "$firstName $lastName".trim()
}

class Role(val id: Int, val name: String, val permissions: List<String>)

/** One attendance punch; [type] is "In" or "Out". [facility] is the kiosk device a kiosk punch came from. */
class Punch(
    val id: Int,
    val employeeId: Int,
    val at: LocalDateTime,
    val type: String,
    val mode: String,
    val source: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val facility: String? = null,
)

class Holiday(val date: LocalDate, val name: String)

/** The shift an employee works; times as "HH:mm:ss". */
class Roster(val employeeId: Int, val shiftName: String, val startTime: String, val endTime: String)

/** A request to correct a day's in/out times, waiting for (or acted on by) the employee's manager. */
class Regularization(
    val id: Int,
    val employeeId: Int,
    val date: LocalDate,
    val inTime: LocalTime?,
    val outTime: LocalTime?,
    val type: String,
    val reason: String,
    val managerId: Int,
    val createdAt: LocalDateTime,
) {
    /** "Pending", "Approved" or "Rejected". */
    var status: String = "Pending"
    var managerRemarks: String? = null
    var actedAt: LocalDateTime? = null
}

/** Something waiting for [approverId] to approve (leave, timesheet, regularization...). */
class PendingApproval(
    val id: Int,
    val approverId: Int,
    val type: String,
    val title: String,
    val subtitle: String,
    val icon: String,
    val priority: String,
)

class Department(val id: Int, val name: String)

/** A leave type with its yearly quota; a null [monthlyAccrualRate] credits the whole quota at the start of the year. */
class LeaveType(
    val id: Int,
    val code: String,
    val name: String,
    val category: String,
    val annualQuota: Double,
    val monthlyAccrualRate: Double?,
    val maxConsecutiveDays: Int?,
    val advanceNoticeDays: Int?,
    val defaultDaysPerYear: Int?,
    val isPaid: Boolean,
    val description: String?,
)

/** How a date range counts as leave: calendar days less weekends and holidays; a half day counts 0.5. */
class LeaveCalculation(
    val start: LocalDate,
    val end: LocalDate,
    val isHalfDay: Boolean,
    val weekends: List<LocalDate>,
    val holidays: List<Holiday>,
    val workingDates: List<LocalDate>,
) {
    val totalCalendarDays: Int get() = (end.toEpochDay() - start.toEpochDay() + 1).toInt()
    val netDays: Double get() = workingDates.size * (if (isHalfDay) 0.5 else 1.0)
}

/** A leave application; [status] is "PENDING", "APPROVED", "REJECTED" or "CANCELLED". */
class LeaveRequest(
    val id: Int,
    val employeeId: Int,
    val leaveTypeCode: String,
    val calculation: LeaveCalculation,
    val halfDayType: String,
    val reason: String,
    val contactDetails: String?,
    val handoverColleagueId: Int?,
    val proofDocumentUrl: String?,
    val approverId: Int?,
    val appliedAt: LocalDateTime,
    var status: String,
) {
    var approverRemarks: String? = null
    var actedAt: LocalDateTime? = null
}

/** Yearly leave rules: the PL a confirmed employee should avail, and the most PL carried forward. */
class LeavePolicy(val minPlAvailedTarget: Double, val maxCarryForwardLimit: Int)

class Project(val id: Int, val code: String, val name: String, val companyName: String?)

/**
 * A task employees log hours on. With [dailyAllocation] (hours Monday..Sunday) it is planned for its
 * employees every week; without, it is one they may pick and log on.
 */
class TimesheetTask(
    val id: Int,
    val projectId: Int,
    val title: String,
    val stage: String?,
    var status: String,
    val employeeIds: List<Int>,
    val dailyAllocation: List<Double>?,
)

/** Hours an employee logged on a task and day, with what the save request carried besides. */
class TimesheetLog(
    val id: Int,
    val employeeId: Int,
    val taskId: Int,
    val workDate: LocalDate,
    var projectId: Int,
    var logged: Double,
    var allocated: Double = 0.0,
    var reason: String? = null,
    var statusUpdate: String? = null,
    var isLeave: Int = 0,
    var isHalfDay: Int = 0,
    var earlyLeaveReason: String? = null,
)

/** A locked week sent to the employee's manager; [status] is "pending_l1", "approved_l1", "approved" or "rejected". */
class TimesheetSubmission(
    val id: Int,
    val employeeId: Int,
    val approverId: Int,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val submittedAt: LocalDateTime,
    var status: String,
) {
    var approverRemarks: String? = null
    var actedAt: LocalDateTime? = null
}

class SalesClient(val id: Int, val companyName: String, val tier: String?, val city: String?)

class SalesEnquiry(val id: Int, val uid: String, val refNo: String, val title: String, val clientId: Int?, val status: String)

/** A sales visit; [source] is "visit" for a logged field visit and "expo" for a lead scanned at an expo. */
class SalesVisitRecord(
    val id: Int,
    val uid: String,
    val refNo: String,
    val clientId: Int?,
    val companyName: String,
    val contactName: String?,
    val contactNumber: String?,
    val email: String?,
    val designation: String?,
    val division: String?,
    val intent: String?,
    val purpose: String,
    val visitDate: String,
    val salesPersonId: Int?,
    val latitude: Double?,
    val longitude: Double?,
    val location: String?,
    val imageProofPath: String?,
    val meetingType: String?,
    val engagementType: String?,
    val enquiryId: Int?,
    val outcome: String?,
    val nextFollowupDate: String?,
    val source: String,
    val status: String,
    val notes: String?,
    val campaignName: String?,
    val createdAt: String,
)

class Branch(val id: Int, val name: String, val code: String, val city: String, val state: String, val isHeadOffice: Boolean)

/** A kiosk device as configured through hrm/kiosk/configure-device, keyed by its device uid. */
class KioskDevice(val deviceUid: String, var name: String, var branchId: Int?, var pin: String)

/** An employee's registered face: the embedding kiosks match against. */
class FaceProfile(
    val id: Int,
    val employeeId: Int,
    var embedding: List<Float>,
    var faceImage: String?,
    var deviceUid: String,
    var registeredDevice: String,
    var updatedAt: LocalDateTime,
)

/** A notification of one user; read and acknowledged flags change through the notification endpoints. */
class Notification(
    val id: Int,
    val uid: String,
    val userId: Int,
    val type: String,
    val title: String,
    val message: String,
    val priority: String,
    var isRead: Boolean,
    var isAcknowledged: Boolean,
    val createdAt: String,
)

class Meeting(val id: Int, val title: String, val startsAt: LocalDateTime, val attendeeIds: List<Int>)

class AppVersion(
    val platform: String,
    val channel: String,
    val version: String,
    val versionCode: Int,
    val minRequiredVersionCode: Int,
    val releaseTitle: String,
    val releaseNotes: String,
    val releaseDate: String,
    val isCritical: Int,
    val packageType: String,
) {
    /** The file name the newest version of a platform and channel is served under, below /downloads/. */
    val fileName: String get() = "VeltaRio-$version.apk"
}

class ErpState(
    val users: List<StubUser>,
    val roles: Map<Int, Role>,
    val departments: List<Department>,
    val leaveTypes: List<LeaveType>,
    /** (employee id, leave type code, year) -> balance carried into that year. */
    val leaveOpenings: Map<Triple<Int, String, Int>, Double>,
    val leavePolicy: LeavePolicy,
    seedLeaves: List<LeaveRequest>,
    val projects: List<Project>,
    val timesheetTasks: List<TimesheetTask>,
    seedTimesheetLogs: List<TimesheetLog>,
    seedSubmissions: List<TimesheetSubmission>,
    /** The hours a week should reach, as the timesheet matrix reports it. */
    val weeklyCriteriaHours: Double,
    seedClients: List<SalesClient>,
    val salesEnquiries: List<SalesEnquiry>,
    seedVisits: List<SalesVisitRecord>,
    val branches: List<Branch>,
    val weekHours: Map<Int, List<Double>>,
    val meetings: List<Meeting>,
    val appVersions: List<AppVersion>,
    val announcements: List<JsonObject>,
    val dynamicConfigs: List<JsonObject>,
    val notifications: List<Notification>,
    val holidays: List<Holiday>,
    val rosters: List<Roster>,
    seedPunches: List<Punch>,
) {
    /** token -> user id */
    val tokens = HashMap<String, Int>()

    /** employee id -> punches, oldest first; seeded from "attendance_days". */
    val punches = HashMap<Int, MutableList<Punch>>()

    /** Attendance regularization requests, oldest first; empty at start. */
    val regularizations = mutableListOf<Regularization>()

    /** Leave applications, oldest first; seeded from "leave_applications". */
    val leaves = mutableListOf<LeaveRequest>()

    /** Logged timesheet hours; seeded from "timesheet_logs". */
    val timesheetLogs = mutableListOf<TimesheetLog>()

    /** Locked weeks sent for approval; seeded from "timesheet_submissions". */
    val timesheetSubmissions = mutableListOf<TimesheetSubmission>()

    /** Sales clients; seeded, and added to when a visit names a new client. */
    val salesClients = mutableListOf<SalesClient>()

    /** Sales visits and expo leads, oldest first; seeded from "sales_visits". */
    val salesVisits = mutableListOf<SalesVisitRecord>()

    /** device uid -> configured kiosk device; empty at start. */
    val kioskDevices = HashMap<String, KioskDevice>()

    /** Registered face profiles, one per employee; empty at start. */
    val faceProfiles = mutableListOf<FaceProfile>()

    /** file name under /downloads/ -> bytes, generated at start for the newest version of each platform/channel. */
    val downloads = HashMap<String, ByteArray>()

    private val random = SecureRandom()

    /** Ids handed out to records created at run time; seeded records use lower ids. */
    private var lastId = 10000

    init {
        for (p in seedPunches) punchesOf(p.employeeId) += p
        leaves += seedLeaves
        timesheetLogs += seedTimesheetLogs
        timesheetSubmissions += seedSubmissions
        salesClients += seedClients
        salesVisits += seedVisits
        for ((_, versions) in appVersions.groupBy { it.platform to it.channel }) {
            val newest = versions.maxByOrNull { it.versionCode } ?: continue
            downloads[newest.fileName] = packageBytes(newest)
        }
    }

    fun userById(id: Int): StubUser? = users.firstOrNull { it.id == id }

    /** Employee code (exact) or e-mail (any case). */
    fun userByIdentifier(identifier: String): StubUser? =
        users.firstOrNull { it.employeeCode == identifier || it.email.equals(identifier, ignoreCase = true) }

    fun issueToken(user: StubUser): String {
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return token
    }

    fun userForToken(token: String): StubUser? = tokens[token]?.let { userById(it) }

    fun punchesOf(employeeId: Int): MutableList<Punch> = punches.getOrPut(employeeId) { mutableListOf() }

    fun todaysPunches(employeeId: Int): List<Punch> =
        punchesOf(employeeId).filter { it.at.toLocalDate() == LocalDate.now() }.sortedBy { it.at }

    fun nextId(): Int = ++lastId

    fun managerOf(employee: StubUser): StubUser? = employee.managerId?.let { userById(it) }

    /** The employees whose manager is [managerId]. */
    fun directReports(managerId: Int): List<StubUser> = users.filter { it.managerId == managerId && !it.isKiosk }

    fun departmentIdOf(user: StubUser): Int = departments.firstOrNull { it.name == user.department }?.id ?: 0

    fun leaveType(code: String): LeaveType? = leaveTypes.firstOrNull { it.code.equals(code, ignoreCase = true) }

    /** The approved leave of [employeeId] covering [date], if any. */
    fun approvedLeaveOn(employeeId: Int, date: LocalDate): LeaveRequest? = leaves.firstOrNull {
        it.employeeId == employeeId && it.status == "APPROVED" &&
            !date.isBefore(it.calculation.start) && !date.isAfter(it.calculation.end)
    }

    /** How many manager steps [employee] is below [managerId] (1 = direct report), or null if not below. */
    fun depthBelow(managerId: Int, employee: StubUser): Int? {
        var current: StubUser? = employee
        for (depth in 1..10) {
            val next = current?.managerId ?: return null
            if (next == managerId) return depth
            current = userById(next)
        }
        return null
    }

    fun holidayOn(date: LocalDate): Holiday? = holidays.firstOrNull { it.date == date }

    fun rosterOf(employeeId: Int): Roster? = rosters.firstOrNull { it.employeeId == employeeId }

    /** Everything waiting for [approverId] to act on, computed from the requests the server holds. */
    fun pendingApprovalsFor(approverId: Int): List<PendingApproval> {
        val result = mutableListOf<PendingApproval>()
        for (l in leaves.filter { it.approverId == approverId && it.status == "PENDING" }) {
            val employee = userById(l.employeeId)
            val days = l.calculation.netDays
            result += PendingApproval(
                id = l.id,
                approverId = approverId,
                type = "Leave",
                title = employee?.name ?: "Employee ${l.employeeId}",
                subtitle = "${l.leaveTypeCode} ${l.calculation.start} to ${l.calculation.end} (${if (days % 1.0 == 0.0) days.toInt().toString() else days.toString()} days)",
                icon = "event",
                priority = "HIGH",
            )
        }
        for (r in regularizations.filter { it.managerId == approverId && it.status == "Pending" }) {
            val employee = userById(r.employeeId)
            result += PendingApproval(
                id = r.id,
                approverId = approverId,
                type = "Regularization",
                title = employee?.name ?: "Employee ${r.employeeId}",
                subtitle = "${r.type} on ${r.date}",
                icon = "schedule",
                priority = "MEDIUM",
            )
        }
        for (t in timesheetSubmissions.filter { it.approverId == approverId && it.status == "pending_l1" }) {
            val employee = userById(t.employeeId)
            val hours = timesheetLogs.filter {
                it.employeeId == t.employeeId && !it.workDate.isBefore(t.startDate) && !it.workDate.isAfter(t.endDate)
            }.sumOf { it.logged }
            result += PendingApproval(
                id = t.id,
                approverId = approverId,
                type = "Timesheet",
                title = employee?.name ?: "Employee ${t.employeeId}",
                subtitle = "Week ${t.startDate} to ${t.endDate} ($hours h)",
                icon = "timer",
                priority = "MEDIUM",
            )
        }
        return result
    }

    /** The submission that locks the week starting [startDate] for [employeeId]; a rejected one no longer locks it. */
    fun lockingSubmission(employeeId: Int, startDate: LocalDate): TimesheetSubmission? =
        timesheetSubmissions.lastOrNull { it.employeeId == employeeId && it.startDate == startDate && it.status != "rejected" }

    /** The notifications of [userId], newest first. */
    fun notificationsOf(userId: Int): List<Notification> =
        notifications.filter { it.userId == userId }.sortedByDescending { it.id }

    fun permissionsOf(roleId: Int): List<String> = roles[roleId]?.permissions ?: emptyList()

    fun newestVersion(platform: String, channel: String): AppVersion? =
        versionsFor(platform, channel).firstOrNull()

    /** Versions of a platform and channel, newest first. */
    fun versionsFor(platform: String, channel: String): List<AppVersion> =
        appVersions.filter { it.platform == platform && it.channel == channel }.sortedByDescending { it.versionCode }

    companion object {
        const val PACKAGE_SIZE = 64 * 1024

        /** The Monday of the week seed.json is written for; its dates move to the current week at load. */
        val SEED_WEEK: LocalDate = LocalDate.of(2026, 12, 14)

        /** A deterministic 64 KiB stand-in package for [version]. */
        fun packageBytes(version: AppVersion): ByteArray {
            val header = "VeltaRio ${version.version} (${version.versionCode}) stand-in package\n".toByteArray()
            val bytes = ByteArray(PACKAGE_SIZE) { i -> ((i * 31 + version.versionCode) and 0xFF).toByte() }
            header.copyInto(bytes)
            return bytes
        }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun load(seedPath: String): ErpState {
            // Whole weeks, so each seeded date keeps its weekday: the seed's week becomes the current one.
            val weeks = ChronoUnit.WEEKS.between(SEED_WEEK, LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
            val seed = shiftDates(Json.parseToJsonElement(File(seedPath).readText()), weeks).jsonObject
            fun list(key: String): List<JsonObject> = (seed[key] as? JsonArray)?.map { it.jsonObject } ?: emptyList()

            val roles = list("roles").associate { r ->
                val id = r.int("role_id")!!
                id to Role(id, r.str("role_name")!!, r.strings("permissions"))
            }
            val users = list("users").map { u ->
                StubUser(
                    id = u.int("id")!!,
                    employeeCode = u.str("employee_id")!!,
                    firstName = u.str("first_name") ?: "",
                    lastName = u.str("last_name") ?: "",
                    email = u.str("email")!!,
                    password = u.str("password")!!,
                    roleId = u.int("role_id")!!,
                    roleName = u.str("role_name") ?: roles[u.int("role_id")]?.name ?: "",
                    designation = u.str("designation"),
                    department = u.str("department"),
                    managerId = u.int("manager_id"),
                    isKiosk = u.bool("is_kiosk") ?: false,
                    kioskName = u.str("kiosk_name"),
                    branchId = u.int("branch_id"),
                    branchName = u.str("branch_name"),
                    adminPin = u.str("admin_pin"),
                    avatarUrl = u.str("avatarUrl"),
                    employmentStatus = u.str("employment_status") ?: "CONFIRMED",
                )
            }
            val departments = list("departments").map { d -> Department(d.int("id")!!, d.str("name")!!) }
            val leaveTypes = list("leave_types").map { t ->
                LeaveType(
                    id = t.int("id")!!,
                    code = t.str("code")!!,
                    name = t.str("name")!!,
                    category = t.str("category") ?: "Paid",
                    annualQuota = t.double("annual_quota") ?: 0.0,
                    monthlyAccrualRate = t.double("monthly_accrual_rate"),
                    maxConsecutiveDays = t.int("max_consecutive_days"),
                    advanceNoticeDays = t.int("advance_notice_days"),
                    defaultDaysPerYear = t.int("default_days_per_year"),
                    isPaid = t.bool("is_paid") ?: true,
                    description = t.str("description"),
                )
            }
            val openings = list("leave_openings").associate { o ->
                Triple(o.int("employee_id")!!, o.str("code")!!, o.int("year")!!) to (o.double("opening") ?: 0.0)
            }
            val policy = (seed["leave_policy"] as? JsonObject).let { p ->
                LeavePolicy(p?.double("min_pl_availed_target") ?: 10.0, p?.int("max_carry_forward_limit") ?: 45)
            }
            val weekHours = list("timesheet_hours").associate { t ->
                t.int("employee_id")!! to (t["daily_hours"]?.jsonArray?.map { (it as JsonPrimitive).doubleOrNull ?: 0.0 } ?: emptyList())
            }
            val meetings = list("meetings").map { m ->
                Meeting(
                    m.int("id")!!,
                    m.str("title") ?: "",
                    LocalDateTime.parse(m.str("starts_at")!!),
                    m["attendee_ids"]?.jsonArray?.mapNotNull { (it as JsonPrimitive).intOrNull } ?: emptyList(),
                )
            }
            val versions = list("app_versions").map { v ->
                AppVersion(
                    platform = v.str("platform") ?: "android",
                    channel = v.str("channel") ?: "production",
                    version = v.str("version")!!,
                    versionCode = v.int("version_code")!!,
                    minRequiredVersionCode = v.int("min_required_version_code") ?: 1,
                    releaseTitle = v.str("release_title") ?: "",
                    releaseNotes = v.str("release_notes") ?: "",
                    releaseDate = v.str("release_date") ?: "",
                    isCritical = v.int("is_critical") ?: 0,
                    packageType = v.str("package_type") ?: "apk",
                )
            }
            val notifications = list("notifications").map { n ->
                val id = n.int("id")!!
                Notification(
                    id = id,
                    uid = n.str("uid") ?: "NTF-$id",
                    userId = n.int("user_id")!!,
                    type = n.str("type") ?: "GENERAL",
                    title = n.str("title") ?: "",
                    message = n.str("message") ?: "",
                    priority = n.str("priority") ?: "MEDIUM",
                    isRead = n.bool("is_read") ?: false,
                    isAcknowledged = n.bool("is_acknowledged") ?: false,
                    createdAt = n.str("created_at") ?: "",
                )
            }
            val holidays = list("holidays").map { h -> Holiday(LocalDate.parse(h.str("date")!!), h.str("name") ?: "") }
            val rosters = list("rosters").map { r ->
                Roster(
                    employeeId = r.int("employee_id")!!,
                    shiftName = r.str("shift_name") ?: "General Shift",
                    startTime = r.str("start_time") ?: "09:30:00",
                    endTime = r.str("end_time") ?: "18:30:00",
                )
            }
            // Each seeded attendance day becomes an In punch and, when "out" is given, an Out punch.
            var punchId = 0
            val seedPunches = list("attendance_days").flatMap { d ->
                val employeeId = d.int("employee_id")!!
                val date = LocalDate.parse(d.str("date")!!)
                val mode = d.str("mode") ?: "WFO"
                val source = d.str("source") ?: "Mobile App"
                val facility = d.str("facility")
                listOfNotNull(
                    d.str("in")?.let { Punch(++punchId, employeeId, date.atTime(LocalTime.parse(it)), "In", mode, source, facility = facility) },
                    d.str("out")?.let { Punch(++punchId, employeeId, date.atTime(LocalTime.parse(it)), "Out", mode, source, facility = facility) },
                )
            }
            val seedLeaves = list("leave_applications").map { l ->
                val start = LocalDate.parse(l.str("start_date")!!)
                val halfDay = l.bool("is_half_day") ?: false
                val end = if (halfDay) start else LocalDate.parse(l.str("end_date")!!)
                LeaveRequest(
                    id = l.int("id")!!,
                    employeeId = l.int("employee_id")!!,
                    leaveTypeCode = l.str("leave_type_code")!!,
                    calculation = calculateLeave(start, end, halfDay, holidays),
                    halfDayType = if (halfDay) l.str("half_day_type") ?: "FIRST_HALF" else "NONE",
                    reason = l.str("reason") ?: "",
                    contactDetails = l.str("contact_details"),
                    handoverColleagueId = l.int("handover_colleague_id"),
                    proofDocumentUrl = l.str("proof_document_url"),
                    approverId = l.int("approver_id"),
                    appliedAt = LocalDateTime.parse(l.str("applied_at")!!),
                    status = l.str("status") ?: "PENDING",
                ).also { r ->
                    r.approverRemarks = l.str("approver_remarks")
                    r.actedAt = l.str("acted_at")?.let { LocalDateTime.parse(it) }
                }
            }
            val projects = list("projects").map { p -> Project(p.int("id")!!, p.str("code")!!, p.str("name")!!, p.str("company_name")) }
            val tasks = list("timesheet_tasks").map { t ->
                TimesheetTask(
                    id = t.int("id")!!,
                    projectId = t.int("project_id") ?: 0,
                    title = t.str("title")!!,
                    stage = t.str("stage"),
                    status = t.str("status") ?: "In Progress",
                    employeeIds = t["employee_ids"]?.jsonArray?.mapNotNull { (it as JsonPrimitive).intOrNull } ?: emptyList(),
                    dailyAllocation = t["daily_allocation"]?.jsonArray?.map { (it as JsonPrimitive).doubleOrNull ?: 0.0 },
                )
            }
            // Each seeded row is one task's hours for one week, Monday first; days with hours become logs.
            var logId = 0
            val seedLogs = list("timesheet_logs").flatMap { row ->
                val employeeId = row.int("employee_id")!!
                val taskId = row.int("task_id")!!
                val weekStart = LocalDate.parse(row.str("week_start")!!)
                val projectId = tasks.firstOrNull { it.id == taskId }?.projectId ?: 0
                val hours = row["daily_logged"]?.jsonArray?.map { (it as JsonPrimitive).doubleOrNull ?: 0.0 } ?: emptyList()
                hours.mapIndexedNotNull { day, h ->
                    if (h > 0.0) TimesheetLog(++logId, employeeId, taskId, weekStart.plusDays(day.toLong()), projectId, h) else null
                }
            }
            val submissions = list("timesheet_submissions").map { t ->
                val start = LocalDate.parse(t.str("start_date")!!)
                TimesheetSubmission(
                    id = t.int("id")!!,
                    employeeId = t.int("employee_id")!!,
                    approverId = t.int("approver_id")!!,
                    startDate = start,
                    endDate = t.str("end_date")?.let { LocalDate.parse(it) } ?: start.plusDays(6),
                    submittedAt = LocalDateTime.parse(t.str("submitted_at")!!),
                    status = t.str("status") ?: "pending_l1",
                )
            }
            val weeklyCriteria = (seed["timesheet_settings"] as? JsonObject)?.double("weekly_criteria_hours") ?: 45.0
            val clients = list("sales_clients").map { c -> SalesClient(c.int("id")!!, c.str("company_name")!!, c.str("tier"), c.str("city")) }
            val enquiries = list("sales_enquiries").map { e ->
                SalesEnquiry(e.int("id")!!, e.str("uid") ?: "", e.str("ref_no") ?: "", e.str("title")!!, e.int("client_id"), e.str("status") ?: "OPEN")
            }
            val visits = list("sales_visits").map { v -> salesVisitFromSeed(v) }
            val branches = list("branches").map { b ->
                Branch(b.int("id")!!, b.str("name")!!, b.str("code") ?: "", b.str("city") ?: "", b.str("state") ?: "", b.bool("is_head_office") ?: false)
            }
            return ErpState(
                users = users,
                roles = roles,
                departments = departments,
                leaveTypes = leaveTypes,
                leaveOpenings = openings,
                leavePolicy = policy,
                seedLeaves = seedLeaves,
                projects = projects,
                timesheetTasks = tasks,
                seedTimesheetLogs = seedLogs,
                seedSubmissions = submissions,
                weeklyCriteriaHours = weeklyCriteria,
                seedClients = clients,
                salesEnquiries = enquiries,
                seedVisits = visits,
                branches = branches,
                weekHours = weekHours,
                meetings = meetings,
                appVersions = versions,
                announcements = list("announcements"),
                dynamicConfigs = list("dynamic_configs"),
                notifications = notifications,
                holidays = holidays,
                rosters = rosters,
                seedPunches = seedPunches,
            )
        }
    }
}

/** A seed date "2026-12-14", alone or starting a date-time "2026-12-14T18:05:00" or "2026-12-14 18:05:00". */
private val SEED_DATE = Regex("""\d{4}-\d{2}-\d{2}([T ]\d{2}:\d{2}:\d{2})?""")

/** [e] with the date of every seed date and date-time string moved by [weeks] weeks; times of day and years (leave openings) stay. */
private fun shiftDates(e: JsonElement, weeks: Long): JsonElement = when {
    e is JsonObject -> JsonObject(e.mapValues { shiftDates(it.value, weeks) })
    e is JsonArray -> JsonArray(e.map { shiftDates(it, weeks) })
    e is JsonPrimitive && e.isString && SEED_DATE.matches(e.content) ->
        JsonPrimitive(LocalDate.parse(e.content.take(10)).plusWeeks(weeks).toString() + e.content.drop(10))
    else -> e
}

/** A seeded visit; its keys are those of the app's SalesVisit DTO. */
private fun salesVisitFromSeed(v: JsonObject): SalesVisitRecord {
    val id = v.int("id")!!
    return SalesVisitRecord(
        id = id,
        uid = v.str("uid") ?: "VIS-$id",
        refNo = v.str("ref_no") ?: "SV/$id",
        clientId = v.int("client_id"),
        companyName = v.str("company_name") ?: "",
        contactName = v.str("contact_name"),
        contactNumber = v.str("contact_number"),
        email = v.str("email"),
        designation = v.str("designation"),
        division = v.str("division"),
        intent = v.str("intent"),
        purpose = v.str("purpose") ?: "",
        visitDate = v.str("visit_date")!!,
        salesPersonId = v.int("sales_person_id"),
        latitude = v.double("latitude"),
        longitude = v.double("longitude"),
        location = v.str("location"),
        imageProofPath = v.str("image_proof_path"),
        meetingType = v.str("meeting_type"),
        engagementType = v.str("engagement_type"),
        enquiryId = v.int("enquiry_id"),
        outcome = v.str("outcome"),
        nextFollowupDate = v.str("next_followup_date"),
        source = v.str("source") ?: "visit",
        status = v.str("status") ?: "COMPLETED",
        notes = v.str("notes"),
        campaignName = v.str("campaign_name"),
        createdAt = v.str("created_at") ?: "",
    )
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull() }
fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.trim()?.toDoubleOrNull() }
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
