/*
 * Draws the update dialog and a floating progress banner, both read from InAppUpdateController's
 * shared updateStatus flow, so they always show the same download. The dialog's button walks the
 * user through download, cancel, install and retry by calling the controller, and the controller's
 * status change then redraws both views. The banner shows only while the controller's
 * isBannerVisible flag is set and the status is Downloading or Downloaded; a tap on it asks the
 * controller to reopen the modal. A forced update removes both ways of closing the dialog.
 */
package com.velbelix.veltario.shared.update

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.AppUpdateData
import com.velbelix.veltario.shared.theme.Primary

/** The update dialog: one action for each step of InAppUpdateController.updateStatus. */
@Composable
fun AppUpdateModal(updateData: AppUpdateData, onDismiss: () -> Unit) {
    // Collecting the StateFlow recomposes the dialog on each status change, so the message and the
    // button follow the controller without any callback here.
    val status by InAppUpdateController.updateStatus.collectAsState()
    AlertDialog(
        // A forced update closes neither on Back nor on a tap outside.
        onDismissRequest = { if (!updateData.is_force_update) onDismiss() },
        title = { Text("Update available: v${updateData.latest_version} (Build ${updateData.latest_version_code})") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Blank release notes add no empty line above the status text.
                if (updateData.release_notes.isNotBlank()) Text(updateData.release_notes)
                // Binding the status to s lets each branch smart-cast it and read that step's own
                // fields. A status not listed here falls to else, which shows the package size
                // from updateData.
                when (val s = status) {
                    is UpdateStatus.Downloading -> {
                        LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth())
                        Text("${InAppUpdateController.formatBytes(s.downloadedBytes)} / ${InAppUpdateController.formatBytes(s.totalBytes)} ${s.speedText}")
                    }
                    is UpdateStatus.Downloaded -> Text("Download complete. Ready to install.")
                    is UpdateStatus.Installing -> Text("Opening the installer...")
                    is UpdateStatus.Error -> Text(s.message, color = Color(0xFFDC2626))
                    else -> Text("Size: ${InAppUpdateController.formatBytes(updateData.file_size_bytes)}")
                }
            }
        },
        confirmButton = {
            when (status) {
                is UpdateStatus.Downloading -> TextButton(onClick = { InAppUpdateController.cancelDownload() }) { Text("Cancel Download") }
                is UpdateStatus.Downloaded -> Button(onClick = { InAppUpdateController.installDownloadedPackage() }) { Text("Install") }
                is UpdateStatus.Installing -> {}
                is UpdateStatus.Error -> Button(onClick = { InAppUpdateController.startDownload(updateData) }) { Text("Retry") }
                else -> Button(onClick = { InAppUpdateController.startDownload(updateData) }) { Text("Download Update") }
            }
        },
        dismissButton = { if (!updateData.is_force_update) TextButton(onClick = onDismiss) { Text("Later") } }
    )
}

/** Shows the download's progress while the modal is in the background; a tap reopens the modal. */
@Composable
fun InAppUpdateFloatingBanner(modifier: Modifier = Modifier) {
    val visible by InAppUpdateController.isBannerVisible.collectAsState()
    val status by InAppUpdateController.updateStatus.collectAsState()
    // Both flows are collected before this early return, so the composable makes the same calls
    // each time it runs. The banner stays hidden while the flag is off, even in the middle of a
    // download.
    if (!visible) return
    // For example, a progress of 0.456 reads "45%", because toInt truncates. Any other status
    // returns without drawing, so Installing or Error shows no banner even while it is visible.
    val text = when (val s = status) {
        is UpdateStatus.Downloading -> "Downloading update... ${(s.progress * 100).toInt()}%"
        is UpdateStatus.Downloaded -> "Update ready to install"
        else -> return
    }
    Surface(
        shape = RoundedCornerShape(24.dp), color = Primary,
        modifier = modifier.clickable { InAppUpdateController.reopenModal() }
    ) {
        Text(text, color = Color.White, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
    }
}
