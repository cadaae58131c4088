/*
 * Runs as a WorkManager coroutine job that polls the server's mobile notifications endpoint and
 * turns new items into system notifications. doWork reads the token and host from shared
 * preferences, builds the URL, fetches and parses the JSON, and hands each qualifying item to
 * postSystemNotification. The highest posted id is saved back to preferences so later runs skip
 * items at or below it. A non-200 status or an unsuccessful payload ends the run as success, while
 * any thrown exception asks WorkManager to retry.
 */
package com.velbelix.veltario

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.velbelix.veltario.shared.network.ApiClient

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class BackgroundNotificationWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        try {
            val prefs = context.getSharedPreferences("veltario_app_preferences", Context.MODE_PRIVATE)
            // Three preference keys are tried in order and the first non-null value wins; with no
            // token the request is still sent, just without an Authorization header.
            val token = prefs.getString("auth_jwt_token", null)
                ?: prefs.getString("jwt_token", null)
                ?: prefs.getString("token", null)
            
            // A missing or blank stored host falls back to ApiClient.currentHost.
            val selectedHost = prefs.getString("auth_selected_server_host", null)?.takeIf { it.isNotBlank() } ?: ApiClient.currentHost
            val proto = if (selectedHost.contains("company.example")) "https" else "http"
            val path = if (selectedHost.contains("company.example")) "api/v1/mobile/notifications" else "OneERP/public/api/v1/mobile/notifications"
            val urlStr = "$proto://$selectedHost/$path"
            
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            if (!token.isNullOrEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer $token")
            }
            
            val responseCode = conn.responseCode
            // A non-200 status counts as nothing to show rather than a failure, so WorkManager
            // does not retry.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return Result.success()
            }
            
            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = JSONObject(responseText)
            if (!json.optBoolean("success", false) || !json.has("data")) {
                return Result.success()
            }
            
            val dataArray = json.getJSONArray("data")
            // A stored 0 means no id has been recorded yet, so every unread, unacknowledged item
            // qualifies.
            val lastSeenId = prefs.getInt("last_seen_notification_id", 0)
            var newestIdSeen = lastSeenId
            var notificationsPosted = 0
            
            for (i in 0 until dataArray.length()) {
                val item = dataArray.getJSONObject(i)
                val id = item.optInt("id", 0)
                
                val isRead = item.optBoolean("is_read", false)
                val isAcknowledged = item.optBoolean("is_acknowledged", false)
                
                // With lastSeenId 12 and items 15, 12, 14 all unread, only 15 and 14 are posted
                // and newestIdSeen ends at 15.
                if (lastSeenId == 0 || id > lastSeenId) {
                    if (!isRead && !isAcknowledged) {
                        if (id > newestIdSeen) {
                            newestIdSeen = id
                        }
                        
                        val title = item.optString("title", "VeltaRio Notification")
                        val message = item.optString("message", "You have a new update")
                        
                        postSystemNotification(context, id, title, message)
                        notificationsPosted++
                    }
                }
                
                // Stops after three posts; items left unprocessed are shown by a later run only if
                // their id is above the newest id stored now.
                if (notificationsPosted >= 3) {
                    break
                }
            }
            
            // Update the max ID seen if it changed
            if (newestIdSeen > lastSeenId) {
                prefs.edit().putInt("last_seen_notification_id", newestIdSeen).apply()
            }
            
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Connection failures and malformed JSON both land here and return retry.
            return Result.retry()
        }
    }

    /**
     * Posts a notification that opens MainActivity when tapped, keyed by the server id, so a
     * repeated id replaces the earlier notification.
     */
    private fun postSystemNotification(context: Context, id: Int, title: String, message: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using the id as the request code keeps each PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT refreshes one that shares a code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val builder = NotificationCompat.Builder(context, "veltario_notifications")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, builder.build())
    }
}
