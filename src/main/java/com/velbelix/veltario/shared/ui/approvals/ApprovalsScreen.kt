/*
 * Loads pending leave applications and pending timesheets from ApiClient once, renders each as a
 * card, and sends every approve or reject through act, which runs the call, shows its outcome and
 * reloads both lists. Seven remembered state holders drive the screen: the two lists, the loading
 * flag, a status line, the timesheet waiting for a below-80 acknowledgement, and the opened
 * submission details. The two dialogs sit after the scrolling column. Each shows while its state
 * holder is non-null and closes by setting it back to null.
 */
package com.velbelix.veltario.shared.ui.approvals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.GenericApiResponse
import com.velbelix.veltario.shared.network.LeaveApplication
import com.velbelix.veltario.shared.network.TimesheetApprovalItem
import com.velbelix.veltario.shared.network.TimesheetSubmissionDetailsData
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.theme.surfaceContainerLow
import com.velbelix.veltario.shared.theme.warning
import com.velbelix.veltario.shared.ui.components.BrandedLoader
import kotlinx.coroutines.launch

/**
 * The Approvals tab: pending leave applications and timesheets of everyone below the signed-in
 * user, each approved or rejected here; a timesheet below 80% utilization is approved only with an
 * acknowledgement, and a timesheet's daily logs open in a dialog.
 */
@Composable
fun ApprovalsScreen() {
    // Coroutines launched by act and by the Details button run in this scope and are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val pendingLeaves = remember { mutableStateOf<List<LeaveApplication>>(emptyList()) }
    val pendingTimesheets = remember { mutableStateOf<List<TimesheetApprovalItem>>(emptyList()) }
    // Starts true and is only ever set false, at the end of reload, so later reloads show no
    // loader.
    val isLoading = remember { mutableStateOf(true) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // Holds the timesheet whose approval waits for the acknowledgement dialog. A non-null value
    // shows the dialog.
    val below80Item = remember { mutableStateOf<TimesheetApprovalItem?>(null) }
    val details = remember { mutableStateOf<TimesheetSubmissionDetailsData?>(null) }

    // Fetches leaves and then timesheets one after the other. The loading flag clears only after
    // both lists are assigned.
    suspend fun reload() {
        pendingLeaves.value = ApiClient.getAllPendingApprovals()
        pendingTimesheets.value = ApiClient.getAllPendingTimesheets()
        isLoading.value = false
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Every approve and reject ends here. After the call returns, both lists are fetched again, so
    // an item the server no longer lists as pending drops off the screen.
    fun act(call: suspend () -> GenericApiResponse) {
        scope.launch {
            val res = call()
            // The server message wins, then the error, then a fallback chosen by success. For
            // example, {success=true, message=null, error=null} shows "Done", and {success=false,
            // error="Locked"} shows "Locked".
            statusMessage.value = res.message ?: res.error ?: if (res.success) "Done" else "Action failed"
            reload()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Approvals", style = appTypography.titleLarge, fontWeight = FontWeight.Bold)
        // Nothing clears this line. It stays until the next action or a failed Details load
        // replaces it.
        statusMessage.value?.let { Text(it, color = primary) }
        if (isLoading.value) BrandedLoader("Loading approvals…")

        Text("Leave Applications", style = appTypography.titleMedium, fontWeight = FontWeight.Bold)
        // Guarded by !isLoading, so the empty message does not show before the first fetch
        // returns.
        if (!isLoading.value && pendingLeaves.value.isEmpty()) Text("No pending leave applications.", color = onSurfaceVariant)
        // The name prefers employee_name. Otherwise first and last name are joined and trimmed, so
        // first "Ana" with a null last name gives "Ana" with no trailing space.
        pendingLeaves.value.forEach { leave ->
            val name = leave.employee_name ?: "${leave.first_name ?: ""} ${leave.last_name ?: ""}".trim()
            Surface(shape = RoundedCornerShape(12.dp), color = surfaceContainerLow, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The leave type code stands in when the type name is null.
                    Text(
                        "$name: ${leave.leave_type_name ?: leave.leave_type_code} ${leave.start_date} to ${leave.end_date}",
                        fontWeight = FontWeight.Bold
                    )
                    // net_leave_days is preferred over total_days. Null relation or reason prints
                    // as an empty segment between the bullets.
                    Text(
                        "${leave.net_leave_days ?: leave.total_days} days • ${leave.hierarchy_relation ?: ""} • ${leave.reason ?: ""}",
                        style = appTypography.bodySmall, color = onSurfaceVariant
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null leave id is sent as 0.
                        Button(onClick = { act { ApiClient.actionLeaveApproval(leave.id ?: 0, "APPROVE") } }) { Text("Approve") }
                        OutlinedButton(onClick = { act { ApiClient.actionLeaveApproval(leave.id ?: 0, "REJECT") } }) { Text("Reject") }
                    }
                }
            }
        }

        Text("Timesheets", style = appTypography.titleMedium, fontWeight = FontWeight.Bold)
        if (!isLoading.value && pendingTimesheets.value.isEmpty()) Text("No pending timesheets.", color = onSurfaceVariant)
        pendingTimesheets.value.forEach { item ->
            Surface(shape = RoundedCornerShape(12.dp), color = surfaceContainerLow, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "${item.first_name ?: ""} ${item.last_name ?: ""}: ${item.total_weekly_hours} h, week of ${item.work_date}",
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "${item.project_name ?: item.project_code ?: ""} • ${item.project_utilization_pct}% utilization • ${item.hierarchy_relation ?: ""}",
                        style = appTypography.bodySmall, color = onSurfaceVariant
                    )
                    // The warning follows the server's is_below_80 flag; this screen does not
                    // derive it from project_utilization_pct.
                    if (item.is_below_80) Text("Below 80% utilization", color = warning, style = appTypography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A below-80 item makes no API call here. It only opens the
                        // acknowledgement dialog, and Reject beside it needs no acknowledgement.
                        Button(onClick = {
                            if (item.is_below_80) below80Item.value = item
                            else act { ApiClient.actionTimesheetApproval(item.id, "APPROVE", null) }
                        }) { Text("Approve") }
                        OutlinedButton(onClick = { act { ApiClient.actionTimesheetApproval(item.id, "REJECT", null) } }) { Text("Reject") }
                        TextButton(onClick = {
                            scope.launch {
                                // A null result leaves the details dialog closed and reports the
                                // failure in the status line instead.
                                details.value = ApiClient.getTimesheetSubmissionDetails(item.id)
                                if (details.value == null) statusMessage.value = "Could not load the timesheet details"
                            }
                        }) { Text("Details") }
                    }
                }
            }
        }
    }

    // Confirming clears below80Item first, so the dialog closes at once. The approval then goes
    // out with ackBelow80 = true for the captured item.
    below80Item.value?.let { item ->
        AlertDialog(
            onDismissRequest = { below80Item.value = null },
            title = { Text("Below 80% utilization") },
            text = { Text("${item.first_name ?: ""} ${item.last_name ?: ""} logged ${item.project_utilization_pct}% of the allocated hours. Approve anyway?") },
            confirmButton = {
                Button(onClick = {
                    below80Item.value = null
                    act { ApiClient.actionTimesheetApproval(item.id, "APPROVE", null, ackBelow80 = true) }
                }) { Text("Acknowledge and Approve") }
            },
            dismissButton = { TextButton(onClick = { below80Item.value = null }) { Text("Cancel") } }
        )
    }

    // The text column scrolls on its own, so a long week of logs fits inside the dialog.
    details.value?.let { d ->
        AlertDialog(
            onDismissRequest = { details.value = null },
            title = { Text("${d.employee_name}: ${d.start_date} to ${d.end_date}") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The header shows total hours and status. Each row below is one daily log,
                    // and a null description prints as nothing.
                    Text("${d.total_hours} h • ${d.status}", fontWeight = FontWeight.Bold)
                    d.logs.forEach { log ->
                        Text("${log.work_date} ${log.project_name}: ${log.hours_worked} h ${log.description ?: ""}", style = appTypography.bodySmall)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { details.value = null }) { Text("Close") } }
        )
    }
}
