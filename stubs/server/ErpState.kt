// Stand-in for the ERP backend: the in-memory state, seeded from seed.json at start.
package erpstub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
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
import java.time.LocalDate
import java.time.LocalDateTime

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
) {
    val name: String get() = "$firstName $lastName".trim()
}

class Role(val id: Int, val name: String, val permissions: List<String>)

/** One attendance punch; [type] is "In" or "Out". */
class Punch(
    val id: Int,
    val employeeId: Int,
    val at: LocalDateTime,
    val type: String,
    val mode: String,
    val source: String,
)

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

class LeaveQuota(val total: Double, var used: Double)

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
    val leaveQuotas: Map<Int, LeaveQuota>,
    val weekHours: Map<Int, List<Double>>,
    val meetings: List<Meeting>,
    val appVersions: List<AppVersion>,
    val announcements: List<JsonObject>,
    val dynamicConfigs: List<JsonObject>,
) {
    /** token -> user id */
    val tokens = HashMap<String, Int>()

    /** employee id -> punches, oldest first; empty at start. */
    val punches = HashMap<Int, MutableList<Punch>>()

    /** Pending approvals; empty at start, filled by the endpoints that create requests. */
    val approvals = mutableListOf<PendingApproval>()

    /** file name under /downloads/ -> bytes, generated at start for the newest version of each platform/channel. */
    val downloads = HashMap<String, ByteArray>()

    private val random = SecureRandom()

    init {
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

    fun pendingApprovalsFor(approverId: Int): List<PendingApproval> = approvals.filter { it.approverId == approverId }

    fun permissionsOf(roleId: Int): List<String> = roles[roleId]?.permissions ?: emptyList()

    fun newestVersion(platform: String, channel: String): AppVersion? =
        versionsFor(platform, channel).firstOrNull()

    /** Versions of a platform and channel, newest first. */
    fun versionsFor(platform: String, channel: String): List<AppVersion> =
        appVersions.filter { it.platform == platform && it.channel == channel }.sortedByDescending { it.versionCode }

    companion object {
        const val PACKAGE_SIZE = 64 * 1024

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
            val seed = Json.parseToJsonElement(File(seedPath).readText()).jsonObject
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
                )
            }
            val quotas = list("leave_quotas").associate { q ->
                q.int("employee_id")!! to LeaveQuota(q.double("total") ?: 0.0, q.double("used") ?: 0.0)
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
            return ErpState(users, roles, quotas, weekHours, meetings, versions, list("announcements"), list("dynamic_configs"))
        }
    }
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.trim()?.toIntOrNull() }
fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.trim()?.toDoubleOrNull() }
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
