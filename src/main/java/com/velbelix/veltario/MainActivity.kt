package com.velbelix.veltario

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.audioPermissionRequestTrigger
import com.velbelix.veltario.shared.camera.CameraCaptureBridge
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
        val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { CameraCaptureBridge.onBitmapCaptured(it) }
        val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            CameraCaptureBridge.onBitmapCaptured(uri?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) })
        }
        CameraCaptureBridge.cameraLauncherTrigger = { camera.launch(null) }
        CameraCaptureBridge.galleryLauncherTrigger = { gallery.launch("image/*") }
        var onAudioPermission: (Boolean) -> Unit = {}
        val audio = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onAudioPermission(it) }
        audioPermissionRequestTrigger = { onAudioPermission = it; audio.launch(Manifest.permission.RECORD_AUDIO) }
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
