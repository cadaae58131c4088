package com.velbelix.veltario.voice

import android.content.Context
import com.velbelix.veltario.shared.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The figures remote voice surfaces read, kept in the "veltario_voice_stats" preferences. */
object VeltaRioRemoteVoiceService {
    /**
     * Reloads the dashboard's pending approvals and upcoming meetings in the background. It never
     * throws into the caller; a failed load keeps the previous figures.
     */
    fun refreshStats(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences("veltario_voice_stats", Context.MODE_PRIVATE)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val stats = ApiClient.getDashboardData().data?.stats ?: return@launch
                prefs.edit()
                    .putInt("pending_approvals", stats.pending_approvals)
                    .putInt("upcoming_meetings", stats.upcoming_meetings)
                    .putLong("updated_at", System.currentTimeMillis())
                    .apply()
            } catch (e: Throwable) {
                // Keep the previous figures
            }
        }
    }
}
