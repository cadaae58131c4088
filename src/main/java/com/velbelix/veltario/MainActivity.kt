package com.velbelix.veltario

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.currentActivity
import com.velbelix.veltario.voice.VoiceIntentDispatcher
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Before anything touches AppStorage, which caches its preferences on first use.
        androidApplicationContext = applicationContext
        currentActivity = this
        super.onCreate(savedInstanceState)
        // The background worker posts to this channel and polls every 15 minutes.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("veltario_notifications", "Notifications", NotificationManager.IMPORTANCE_HIGH)
        )
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "veltario_notifications",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BackgroundNotificationWorker>(15, TimeUnit.MINUTES).build()
        )
        setContent { App() }
        VoiceIntentDispatcher.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        VoiceIntentDispatcher.handleIntent(intent)
    }

    override fun onDestroy() {
        if (currentActivity === this) currentActivity = null
        super.onDestroy()
    }
}
