// Stand-in for the ERP backend: home dashboard, app version, announcements, dynamic config, permissions, downloads.
package erpstub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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

private val CLOCK_TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
private val RAW_TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
private const val NO_TIME = "--:--"

/** "40 hours", "38.5 hours". */
private fun hoursText(hours: Double): String =
    if (hours % 1.0 == 0.0) "${hours.toLong()} hours" else "${"%.1f".format(Locale.US, hours)} hours"

private fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0

/** Today's punches as AttendanceOverviewDto. */
private fun attendanceOverviewJson(today: List<Punch>): JsonObject {
    val first = today.firstOrNull()
    val last = today.lastOrNull()
    val firstIn = today.firstOrNull { it.type == "In" }
    val clockIn = firstIn?.at?.format(CLOCK_TIME) ?: NO_TIME
    val clockOut = if (last?.type == "Out") last.at.format(CLOCK_TIME) else NO_TIME
    val lastTime = last?.at?.format(CLOCK_TIME) ?: NO_TIME
    val clockedIn = last?.type == "In"
    return buildJsonObject {
        put("clockInTime", clockIn)
        put("clockOutTime", clockOut)
        put("firstPunch", first?.at?.format(CLOCK_TIME) ?: NO_TIME)
        put("lastPunch", lastTime)
        put("is_clocked_in", clockedIn)
        put("punch_count", today.size)
        putJsonArray("today_punches") {
            for (p in today) addJsonObject {
                put("id", p.id)
                put("time", p.at.format(CLOCK_TIME))
                put("raw_time", p.at.format(RAW_TIME))
                put("type", p.type)
                put("mode", p.mode)
                put("source", p.source)
            }
        }
        put("loggedInAt", clockIn)
        put("lastPunchedAt", lastTime)
        put("loggedInText", if (firstIn != null) "Logged in at $clockIn" else "Not logged in today")
        put("lastPunchedText", if (last != null) "Last punch (${last.type}) at $lastTime" else "No punches today")
        put(
            "statusSummary",
            when {
                last == null -> "Not clocked in"
                clockedIn -> "Clocked in since $clockIn"
                else -> "Clocked out at $clockOut"
            }
        )
    }
}

/** The week's timesheet hours (Monday first) as WeeklyOverviewDto; bar heights are relative to the longest day. */
private fun weeklyOverviewJson(hours: List<Double>): JsonObject {
    val longest = hours.maxOrNull() ?: 0.0
    return buildJsonObject {
        put("totalHoursText", hoursText(hours.sum()))
        putJsonArray("dailyHeights") {
            for (h in hours) add(if (longest > 0.0) round2(h / longest) else 0.0)
        }
    }
}

private fun versionHistoryItemJson(v: AppVersion): JsonObject = buildJsonObject {
    put("version", v.version)
    put("version_code", v.versionCode)
    put("release_title", v.releaseTitle)
    put("release_notes", v.releaseNotes)
    put("release_date", v.releaseDate)
    put("is_critical", v.isCritical)
}

private fun parseDateTime(text: String?): LocalDateTime? =
    text?.takeIf { it.isNotBlank() }?.let { LocalDateTime.parse(it, DATE_TIME) }

fun ErpStubServer.registerHomeRoutes() {
    api("GET", "mobile/dashboard") { call ->
        val state = call.state
        val employeeId = call.queryInt("employee_id", null) ?: return@api failure(400, "employee_id is required")
        val user = state.userById(employeeId) ?: return@api failure(404, "Employee $employeeId not found")
        val now = LocalDateTime.now()
        val today = state.todaysPunches(employeeId)
        val approvals = state.pendingApprovalsFor(employeeId)
        val balances = state.leaveBalances(employeeId, LocalDate.now().year)
        val meetings = state.meetings.count { employeeId in it.attendeeIds && !it.startsAt.isBefore(now) }
        success {
            putJsonObject("data") {
                putJsonObject("user") {
                    put("id", user.id)
                    put("name", user.name)
                    put("role", user.designation ?: user.roleName)
                    put("employeeCode", user.employeeCode)
                    user.department?.let { put("department", it) }
                    user.avatarUrl?.let { put("avatarUrl", it) }
                }
                putJsonObject("stats") {
                    put("pending_approvals", approvals.size)
                    put("upcoming_meetings", meetings)
                }
                // The current year's balances of every leave type, as hrm/leaves/summary computes them.
                putJsonObject("leaves_summary") {
                    put("available", balances.sumOf { it.available })
                    put("total", balances.sumOf { it.opening + it.accrued })
                }
                put("attendance_overview", attendanceOverviewJson(today))
                put("weekly_overview", weeklyOverviewJson(state.weekHours[employeeId] ?: emptyList()))
                putJsonArray("approvals") {
                    for (a in approvals) addJsonObject {
                        put("id", a.id)
                        put("type", a.type)
                        put("title", a.title)
                        put("subtitle", a.subtitle)
                        put("icon", a.icon)
                        put("priority", a.priority)
                    }
                }
                putJsonArray("activities") {
                    val newestFirst = today.reversed()
                    newestFirst.forEachIndexed { index, p ->
                        addJsonObject {
                            put("id", p.id)
                            put("time", p.at.format(CLOCK_TIME))
                            put("description", "Punched ${p.type} (${p.mode}) via ${p.source}")
                            put("is_latest", index == 0)
                        }
                    }
                }
            }
        }
    }

    api("GET", "mobile/app-version/prod") { call ->
        val platform = call.query["platform"] ?: "android"
        val channel = call.query["channel"] ?: "production"
        val current = call.queryInt("current_version_code", 0)!!
        val versions = call.state.versionsFor(platform, channel)
        val latest = versions.firstOrNull() ?: return@api failure(404, "No versions for $platform/$channel")
        val file = call.state.downloads[latest.fileName] ?: ByteArray(0)
        success {
            putJsonObject("data") {
                put("has_update", latest.versionCode > current)
                put("is_force_update", current < latest.minRequiredVersionCode)
                put("channel", latest.channel)
                put("latest_version", latest.version)
                put("latest_version_code", latest.versionCode)
                put("min_required_version_code", latest.minRequiredVersionCode)
                put("download_url", "/downloads/${latest.fileName}")
                put("package_type", latest.packageType)
                put("file_size_bytes", file.size.toLong())
                put("checksum_sha256", ErpState.sha256Hex(file))
                put("release_notes", latest.releaseNotes)
                put("release_date", latest.releaseDate)
                putJsonArray("history") { versions.forEach { add(versionHistoryItemJson(it)) } }
            }
        }
    }

    api("GET", "mobile/app-version/history") { call ->
        val platform = call.query["platform"] ?: "android"
        val channel = call.query["channel"] ?: "production"
        val versions = call.state.versionsFor(platform, channel)
        success { putJsonArray("data") { versions.forEach { add(versionHistoryItemJson(it)) } } }
    }

    api("GET", "announcements/active") { call ->
        val placement = call.query["placement"] ?: "mobile"
        val flag = if (placement == "login") "show_on_login_banner" else "show_on_mobile_dialog"
        val now = LocalDateTime.now()
        val active = call.state.announcements.filter { a ->
            (a.str("status") ?: "active") == "active" &&
                (a.int(flag) ?: 1) == 1 &&
                parseDateTime(a.str("scheduled_at"))?.isAfter(now) != true &&
                parseDateTime(a.str("expires_at"))?.isAfter(now) != false
        }
        success { putJsonArray("data") { active.forEach { add(it) } } }
    }

    api("GET", "mobile/dynamic-config") { call ->
        val platform = call.query["platform"] ?: "android"
        val channel = call.query["channel"] ?: "production"
        val config = call.state.dynamicConfigs.firstOrNull { it.str("platform") == platform && it.str("channel") == channel }
            ?: return@api failure(404, "No dynamic config for $platform/$channel")
        success {
            put("data", JsonObject(config + ("server_time" to JsonPrimitive(LocalDateTime.now().format(DATE_TIME)))))
        }
    }

    api("GET", "mobile/user-permissions") { call ->
        val employeeId = call.queryInt("employee_id", null)
        val employee = employeeId?.let { call.state.userById(it) }
        val roleId = call.queryInt("role_id", null) ?: employee?.roleId
            ?: return@api failure(400, "role_id or a known employee_id is required")
        val role = call.state.roles[roleId] ?: return@api failure(404, "Role $roleId not found")
        success {
            putJsonObject("data") {
                put("role_id", role.id)
                put("role_name", role.name)
                putJsonArray("permissions") { role.permissions.forEach { add(it) } }
            }
        }
    }

    // The package file of the newest version. The app turns a download_url starting with "/" into
    // http://<host>/VeltaRio/public<path>, so the file is served under that prefix too.
    for (path in listOf("/downloads/{file}", "/VeltaRio/public/downloads/{file}")) {
        route("GET", path) { call ->
            val bytes = call.state.downloads[call.pathParams["file"]]
                ?: return@route failure(404, "No such file")
            Reply(200, bytes, "application/vnd.android.package-archive")
        }
    }
}
