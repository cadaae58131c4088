package com.velbelix.veltario.shared.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AppNotification
import com.velbelix.veltario.shared.theme.PrimaryContainer
import com.velbelix.veltario.shared.theme.Surface as SurfaceColor
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import kotlinx.coroutines.launch

/** The user's notifications: unread ones highlighted, each acknowledgeable, all markable as read. */
@Composable
fun NotificationsScreen() {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload: suspend () -> Unit = {
        val res = ApiClient.getNotifications()
        if (res.success) items.value = res.data
        error.value = if (res.success) null else res.error ?: "Could not load notifications"
    }
    LaunchedEffect(Unit) { reload() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = {
            scope.launch {
                val res = ApiClient.markAllNotificationsRead()
                if (res.success) reload() else error.value = res.error ?: res.message
            }
        }) { Text("Mark all as read") }
        error.value?.let { Text(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items.value) { item ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (item.is_read) SurfaceColor else PrimaryContainer,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.title, fontWeight = if (item.is_read) FontWeight.Normal else FontWeight.Bold)
                            Text(item.message, style = appTypography.bodySmall, color = onSurfaceVariant)
                        }
                        if (item.is_acknowledged) {
                            Text("Acknowledged", style = appTypography.labelSmall, color = onSurfaceVariant)
                        } else {
                            TextButton(onClick = {
                                scope.launch {
                                    val res = ApiClient.acknowledgeNotification(item.id)
                                    if (res.success) reload() else error.value = res.error ?: res.message
                                }
                            }) { Text("Acknowledge") }
                        }
                    }
                }
            }
        }
    }
}
