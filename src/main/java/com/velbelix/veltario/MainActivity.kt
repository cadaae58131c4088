package com.velbelix.veltario

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.velbelix.veltario.shared.androidApplicationContext
import com.velbelix.veltario.shared.currentActivity

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Before anything touches AppStorage, which caches its preferences on first use.
        androidApplicationContext = applicationContext
        currentActivity = this
        super.onCreate(savedInstanceState)
        setContent { App() }
    }

    override fun onDestroy() {
        if (currentActivity === this) currentActivity = null
        super.onDestroy()
    }
}
