package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.storage.AuthPreferences

/** Stand-in page until the kiosk screen lands. */
@Composable
fun KioskAttendanceScreen(onExitKiosk: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Kiosk: ${AuthPreferences.kioskName}")
        Button(onClick = onExitKiosk) { Text("Switch to Personal App") }
    }
}
