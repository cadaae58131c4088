// Stand-in for the ERP backend: the attendance kiosk's faces, punches, employee search, branches and device settings.
package erpstub

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.add
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val KIOSK_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

/** The PIN a device is guarded by: its configured PIN, else the signed-in kiosk account's seed admin_pin, else "1234". */
private fun devicePin(call: Call, deviceUid: String): String =
    call.state.kioskDevices[deviceUid]?.pin
        ?: call.signedInUser()?.takeIf { it.isKiosk }?.adminPin
        ?: "1234"

private fun greeting(name: String, type: String, at: LocalDateTime): String = when {
    type == "Out" -> "Goodbye, $name! See you tomorrow"
    at.hour < 12 -> "Good morning, $name"
    at.hour < 17 -> "Good afternoon, $name"
    else -> "Good evening, $name"
}

fun ErpStubServer.registerKioskRoutes() {
    api("GET", "hrm/kiosk/sync-faces") { call ->
        val state = call.state
        success {
            putJsonArray("data") {
                for (f in state.faceProfiles) {
                    val employee = state.userById(f.employeeId) ?: continue
                    addJsonObject {
                        put("id", f.id)
                        put("employee_id", employee.id)
                        put("employee_code", employee.employeeCode)
                        put("name", employee.name)
                        employee.designation?.let { put("designation", it) }
                        put("department_id", state.departmentIdOf(employee))
                        putJsonArray("embedding") { f.embedding.forEach { add(it) } }
                        f.faceImage?.let { put("face_image", it) }
                        put("updated_at", f.updatedAt.format(KIOSK_TIMESTAMP))
                    }
                }
            }
            put("message", "${state.faceProfiles.size} face profiles")
        }
    }

    api("POST", "hrm/kiosk/register-face") { call ->
        val state = call.state
        val body = call.body
        val employeeId = body.int("employee_id") ?: return@api failure(400, "employee_id is required")
        val employee = state.userById(employeeId)?.takeIf { !it.isKiosk }
            ?: return@api failure(404, "Employee $employeeId not found")
        val embedding = body["embedding"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.floatOrNull } ?: emptyList()
        if (embedding.isEmpty()) return@api failure(400, "embedding is required")
        val deviceUid = body.str("device_uid") ?: "kiosk_device"
        if ((body.str("admin_pin") ?: "1234") != devicePin(call, deviceUid)) return@api failure(403, "Invalid admin PIN")
        val registeredDevice = body.str("registered_device") ?: "Kiosk"
        val now = LocalDateTime.now().withNano(0)
        val existing = state.faceProfiles.firstOrNull { it.employeeId == employee.id }
        if (existing != null) {
            existing.embedding = embedding
            existing.faceImage = body.str("face_image")
            existing.deviceUid = deviceUid
            existing.registeredDevice = registeredDevice
            existing.updatedAt = now
        } else {
            state.faceProfiles += FaceProfile(state.nextId(), employee.id, embedding, body.str("face_image"), deviceUid, registeredDevice, now)
        }
        success { put("message", "Face ${if (existing != null) "updated" else "registered"} for ${employee.name}") }
    }

    api("POST", "hrm/kiosk/punch") { call ->
        val state = call.state
        val body = call.body
        val employeeId = body.int("employee_id") ?: return@api failure(400, "employee_id is required")
        val employee = state.userById(employeeId)?.takeIf { !it.isKiosk }
            ?: return@api failure(404, "Employee $employeeId not found")
        val deviceUid = body.str("device_uid") ?: "kiosk_device"
        val device = state.kioskDevices[deviceUid]
        val kioskName = body.str("kiosk_name")?.takeIf { it.isNotBlank() } ?: device?.name ?: "Kiosk"
        val forced = when (body.str("punch_type")?.trim()?.lowercase()) {
            "in" -> "In"
            "out" -> "Out"
            else -> null
        }
        val punch = state.togglePunch(employee.id, mode = "WFO", source = "Kiosk", facility = kioskName, forcedType = forced)
        val branchId = body.int("branch_id") ?: device?.branchId
        val office = branchId?.let { id -> state.branches.firstOrNull { it.id == id } }?.name
        val clockedIn = punch.type == "In"
        success {
            put("action", if (clockedIn) "clocked_in" else "clocked_out")
            put("punch_type", punch.type)
            put("punch_time", punch.at.format(KIOSK_TIMESTAMP))
            put("display_time", punch.at.format(PUNCH_CLOCK_TIME))
            put("greeting", greeting(employee.firstName, punch.type, punch.at))
            put("message", "${employee.name} clocked ${if (clockedIn) "in" else "out"} at ${punch.at.format(PUNCH_CLOCK_TIME)} on $kioskName")
            putJsonObject("employee") {
                put("id", employee.id)
                put("name", employee.name)
                put("employee_code", employee.employeeCode)
                employee.designation?.let { put("designation", it) }
                office?.let { put("office", it) }
            }
        }
    }

    // By name or employee code, any case; no search lists everyone.
    api("GET", "hrm/kiosk/employees") { call ->
        val state = call.state
        val search = call.query["search"]?.trim() ?: ""
        val found = state.users.filter { u ->
            !u.isKiosk && (search.isEmpty() || u.name.contains(search, ignoreCase = true) || u.employeeCode.contains(search, ignoreCase = true))
        }
        success {
            putJsonArray("data") {
                for (u in found) addJsonObject {
                    put("id", u.id)
                    put("employee_code", u.employeeCode)
                    put("name", u.name)
                    u.designation?.let { put("designation", it) }
                    put("department_id", state.departmentIdOf(u))
                    put("has_face_registered", state.faceProfiles.any { it.employeeId == u.id })
                }
            }
        }
    }

    api("GET", "hrm/kiosk/branches") { call ->
        success {
            putJsonArray("data") {
                for (b in call.state.branches) addJsonObject {
                    put("id", b.id)
                    put("name", b.name)
                    put("code", b.code)
                    put("city", b.city)
                    put("state", b.state)
                    put("is_head_office", if (b.isHeadOffice) 1 else 0)
                }
            }
        }
    }

    api("POST", "hrm/kiosk/configure-device") { call ->
        val state = call.state
        val body = call.body
        val deviceUid = body.str("device_uid")?.takeIf { it.isNotBlank() } ?: return@api failure(400, "device_uid is required")
        val kioskName = body.str("kiosk_name")?.takeIf { it.isNotBlank() } ?: return@api failure(400, "kiosk_name is required")
        if ((body.str("current_pin") ?: "1234") != devicePin(call, deviceUid)) return@api failure(403, "Current PIN is incorrect")
        val branchId = body.int("branch_id")
        if (branchId != null && state.branches.none { it.id == branchId }) return@api failure(404, "Branch $branchId not found")
        val device = state.kioskDevices.getOrPut(deviceUid) {
            KioskDevice(deviceUid, kioskName, call.signedInUser()?.branchId, devicePin(call, deviceUid))
        }
        device.name = kioskName
        branchId?.let { device.branchId = it }
        val newPin = body.str("new_pin")?.takeIf { it.isNotBlank() }
        newPin?.let { device.pin = it }
        val branchName = device.branchId?.let { id -> state.branches.firstOrNull { it.id == id }?.name }
        success {
            put("message", "Kiosk \"$kioskName\" saved${branchName?.let { " for $it" } ?: ""}${if (newPin != null) "; PIN changed" else ""}")
        }
    }
}
