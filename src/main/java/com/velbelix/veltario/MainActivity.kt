/*
 * Sets up the app's single activity. It publishes the application context and itself for shared
 * code, schedules the periodic notification worker, and wires camera, gallery and microphone
 * launchers into shared trigger hooks before composing App. The launchers are registered in
 * onCreate because the activity result API requires registration before the activity starts.
 * Incoming intents, both at launch and later, go to VoiceIntentDispatcher.
 */
package com.velbelix.veltario

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.content.Intent
import android.content.pm.PackageManager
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
        // With KEEP, an existing schedule under this name stays as it is, so each onCreate does
        // not restart the 15-minute period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "veltario_notifications",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BackgroundNotificationWorker>(15, TimeUnit.MINUTES).build()
        )
        // TakePicturePreview gives null when the user backs out, and that null is passed on just
        // like a bitmap.
        val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { CameraCaptureBridge.onBitmapCaptured(it) }
        // A null uri or an unreadable stream yields null. use closes the stream after decoding.
        val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            CameraCaptureBridge.onBitmapCaptured(uri?.let { contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) })
        }
        // The camera opens once the CAMERA permission is held, asked for on the first use.
        val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) camera.launch(null) }
        // Checks the permission on every call, so a permission revoked in settings is requested
        // again.
        CameraCaptureBridge.cameraLauncherTrigger = {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(null)
            else cameraPermission.launch(Manifest.permission.CAMERA)
        }
        CameraCaptureBridge.galleryLauncherTrigger = { gallery.launch("image/*") }
        // Each request swaps in its own callback, so with overlapping requests only the latest
        // caller hears the result.
        var onAudioPermission: (Boolean) -> Unit = {}
        val audio = registerForActivityResult(ActivityResultContracts.RequestPermission()) { onAudioPermission(it) }
        audioPermissionRequestTrigger = { onAudioPermission = it; audio.launch(Manifest.permission.RECORD_AUDIO) }
        // The worker's and the voice receiver's notifications, and the calendar sync of today's tasks.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}.launch(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        )
        setContent { App() }
        VoiceIntentDispatcher.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        VoiceIntentDispatcher.handleIntent(intent)
    }

    override fun onDestroy() {
        // A newer activity may already have set currentActivity, so it is cleared only when it
        // still refers to this one.
        if (currentActivity === this) currentActivity = null
        super.onDestroy()
    }
}
