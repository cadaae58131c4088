// Stand-in for the ERP backend: the signed-in user's notifications, acknowledging them and marking them read.
package erpstub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A notification as the app's AppNotification DTO reads it; the flags are JSON booleans. */
private fun notificationJson(n: Notification): JsonObject = buildJsonObject {
    put("id", n.id)
    put("uid", n.uid)
    put("user_id", n.userId)
    put("type", n.type)
    put("title", n.title)
    put("message", n.message)
    put("priority", n.priority)
    put("is_read", n.isRead)
    put("is_acknowledged", n.isAcknowledged)
    put("created_at", n.createdAt)
}

private fun notificationList(call: Call): Reply {
    val user = call.signedInUser() ?: return notSignedIn()
    val mine = call.state.notificationsOf(user.id)
    return success { putJsonArray("data") { mine.forEach { add(notificationJson(it)) } } }
}

fun ErpStubServer.registerNotificationRoutes() {
    api("GET", "notifications") { call -> notificationList(call) }

    // The background worker's path; the same data as "notifications".
    api("GET", "mobile/notifications") { call -> notificationList(call) }

    api("POST", "notifications/{id}/acknowledge") { call ->
        val user = call.signedInUser() ?: return@api notSignedIn()
        val id = call.pathParams["id"]?.toIntOrNull() ?: return@api failure(400, "Notification id must be a number")
        val notification = call.state.notificationsOf(user.id).firstOrNull { it.id == id }
            ?: return@api failure(404, "Notification $id not found")
        notification.isAcknowledged = true
        notification.isRead = true
        success { put("message", "Notification acknowledged") }
    }

    api("POST", "notifications/mark-all-read") { call ->
        val user = call.signedInUser() ?: return@api notSignedIn()
        val unread = call.state.notificationsOf(user.id).filter { !it.isRead }
        unread.forEach { it.isRead = true }
        success { put("message", "${unread.size} notifications marked as read") }
    }
}
