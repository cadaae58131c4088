package com.velbelix.veltario

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.ApiClient

enum class MainTab { Home, Tracker, Tasks, Leaves, Approvals }

/** Stand-in page until the main shell lands: shows who is signed in and offers logout. */
@Composable
fun MainAppScreen(onLogout: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Signed in as ${ApiClient.currentUser?.name.orEmpty()}")
        Button(onClick = onLogout) { Text("Logout") }
    }
}
