/*
 * Shows the attendance tab for one month at a time, keyed by a YearMonth string in selectedMonth.
 * A shared loadDashboard suspend lambda fetches that month into dashboard, and the punch, month
 * arrows, refresh and regularization actions all end by reloading through it, so every change
 * shows in the calendar and logs. Clocking in or out reads the device's last known location first
 * and sends it with the WFO or WFH mode. Regularization requests and manager approvals report
 * through one banner state, which the main page and both dialogs read. Section and RegularizeField
 * give every block the same card and input style.
 */
package com.velbelix.veltario.shared.ui.attendance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AttendanceDashboardData
import com.velbelix.veltario.shared.network.AttendanceRegularizationDto
import com.velbelix.veltario.shared.network.AttendanceResponse
import com.velbelix.veltario.shared.theme.StatusBlockedBg
import com.velbelix.veltario.shared.theme.StatusBlockedText
import com.velbelix.veltario.shared.theme.StatusCompletedBg
import com.velbelix.veltario.shared.theme.StatusCompletedText
import com.velbelix.veltario.shared.theme.StatusOnHoldBg
import com.velbelix.veltario.shared.theme.StatusUnderReviewBg
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.surfaceContainerLow
import com.velbelix.veltario.shared.ui.components.BrandedLoader
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Fine and coarse location; either one granted is enough to read a fix, and the screen asks only
 * when neither is.
 */
private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * The Tracker tab: clock in/out with the device location, the selected month's dashboard (roster,
 * calendar, summary, logs, holidays), the user's regularizations and, for a manager, the requests
 * waiting on them.
 */
@Composable
fun AttendanceScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Month key in YearMonth text form; it is parsed back below so the arrows can step it and is
    // handed to every dashboard reload.
    val selectedMonth = remember { mutableStateOf(YearMonth.now().toString()) }
    val dashboard = remember { mutableStateOf<AttendanceDashboardData?>(null) }
    // Starts true so the first frame shows the loader instead of an empty page.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    val attendanceMode = remember { mutableStateOf("WFO") }
    val attendanceLocation = remember { mutableStateOf<Location?>(null) }
    val isPunching = remember { mutableStateOf(false) }
    // Seeded from the session's clocked-in flag and read from it again after each punch; it
    // chooses the Clock In or Clock Out label.
    val isClockedIn = remember { mutableStateOf(ApiClient.isClockedInSession) }
    val punchResult = remember { mutableStateOf<AttendanceResponse?>(null) }

    // Message paired with a success flag: true paints it green, false red, and the dialogs show it
    // only when false.
    val regStatusBanner = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val showRegularizeDialog = remember { mutableStateOf(false) }
    val isSubmittingReg = remember { mutableStateOf(false) }
    val regularizeDate = remember { mutableStateOf("") }
    val regularizeInTime = remember { mutableStateOf("") }
    val regularizeOutTime = remember { mutableStateOf("") }
    val regularizeType = remember { mutableStateOf("Missed Punch") }
    val regularizeReason = remember { mutableStateOf("") }
    val isActioningReg = remember { mutableStateOf(false) }
    // The request being rejected; a non-null value opens the reject dialog for it.
    val showRejectPromptDialog = remember { mutableStateOf<AttendanceRegularizationDto?>(null) }
    val rejectRemarks = remember { mutableStateOf("") }

    // On success it replaces the dashboard and clears the error; on failure it keeps the last
    // dashboard on screen and shows the server's error, or a default text when there is none.
    // isLoading is reset in both cases.
    val loadDashboard: suspend (String) -> Unit = { month ->
        isLoading.value = true
        val res = ApiClient.getAttendanceDashboard(month)
        if (res.success) {
            dashboard.value = res.data
            errorMessage.value = null
        } else {
            errorMessage.value = res.error ?: "Failed to load attendance"
        }
        isLoading.value = false
    }
    // The last known fix of the device, when the location permission is granted.
    val fetchLocation: suspend () -> Unit = {
        val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val granted = LOCATION_PERMISSIONS.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        attendanceLocation.value = if (granted) {
            // Tries GPS first, then network, and keeps the first provider that has a stored fix.
            // The result is null when neither has one or no location permission is granted, and
            // the punch then sends null coordinates.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        } else null
    }
    // The result callback is empty: the grant is checked again at every punch rather than taken
    // from this answer.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    // Runs once on entry. The permission prompt does not block, so the first dashboard load starts
    // at the same time.
    LaunchedEffect(Unit) {
        if (LOCATION_PERMISSIONS.none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            permissionLauncher.launch(LOCATION_PERMISSIONS)
        }
        reloadDashboard(loadDashboard, selectedMonth)
    }

    val data = dashboard.value
    // Full-screen loader only before any dashboard exists; later reloads keep the old content
    // visible while isLoading is true.
    if (isLoading.value && data == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BrandedLoader(text = "Loading Attendance...")
        }
        return
    }
    // Parsed on every composition so the arrows can compute the neighbouring months.
    val month = YearMonth.parse(selectedMonth.value)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Attendance", style = appTypography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { scope.launch { refreshAttendance { reloadDashboard(loadDashboard, selectedMonth) } } }) { Text("Refresh") }
        }
        errorMessage.value?.let { Text(it, color = StatusBlockedText) }
        regStatusBanner.value?.let { (message, ok) ->
            Surface(color = if (ok) StatusCompletedBg else StatusBlockedBg, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                Text(message, color = if (ok) StatusCompletedText else StatusBlockedText, modifier = Modifier.padding(12.dp))
            }
        }

        Section {
            // Shift name and times, each null shown as empty text.
            data?.roster?.let { Text("${it.shift_name ?: ""}  ${it.start_time ?: ""} - ${it.end_time ?: ""}", color = onSurfaceVariant) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("WFO", "WFH").forEach { mode ->
                    FilterChip(selected = attendanceMode.value == mode, onClick = { attendanceMode.value = mode }, label = { Text(mode) })
                }
            }
            // Disabled while isPunching is set, and the label says Please wait meanwhile.
            Button(
                enabled = !isPunching.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // The order matters: the location is read first, then the punch is sent,
                        // then the clocked-in flag is read from the session that markAttendance
                        // just updated, and only then is the dashboard reloaded so the new punch
                        // shows in the logs.
                        isPunching.value = true
                        fetchAttendanceLocation(fetchLocation)
                        val location = attendanceLocation.value
                        punchResult.value = ApiClient.markAttendance(attendanceMode.value, location?.latitude, location?.longitude)
                        isClockedIn.value = ApiClient.isClockedInSession
                        isPunching.value = false
                        reloadDashboard(loadDashboard, selectedMonth)
                    }
                }
            ) { Text(if (isPunching.value) "Please wait..." else if (isClockedIn.value) "Clock Out" else "Clock In") }
            // A success reads Clocked in only for action clocked_in; any other successful action
            // reads Clocked out. A failure shows its message, else its error, else a default.
            punchResult.value?.let { res ->
                if (res.success) {
                    Text(if (res.action == "clocked_in") "Clocked in" else "Clocked out", fontWeight = FontWeight.Bold, color = StatusCompletedText)
                    res.message?.let { Text(it) }
                } else {
                    Text(res.message ?: res.error ?: "Attendance not marked", color = StatusBlockedText)
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Steps back one month and reloads; going back from January gives December of the
            // previous year, since YearMonth carries the year.
            TextButton(onClick = { scope.launch { selectedMonth.value = month.minusMonths(1).toString(); reloadDashboard(loadDashboard, selectedMonth) } }) { Text("<") }
            Text(
                month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)),
                style = appTypography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { scope.launch { selectedMonth.value = month.plusMonths(1).toString(); reloadDashboard(loadDashboard, selectedMonth) } }) { Text(">") }
        }

        if (data != null) {
            Section {
                // Each key has underscores turned into spaces and its first letter upper-cased,
                // e.g. half_day becomes Half day.
                data.summary.forEach { (key, count) ->
                    Text("${key.replace('_', ' ').replaceFirstChar { it.uppercase() }}: $count")
                }
            }

            Section {
                // Weekday header from Monday to Sunday, matching ISO dayOfWeek where Monday is 1
                // and Sunday is 7.
                Row { listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").forEach { Text(it, modifier = Modifier.weight(1f), color = onSurfaceVariant) } }
                val firstDay = data.calendar.firstOrNull()?.let { LocalDate.parse(it.date) }
                // Puts the first calendar entry under its weekday: a month whose first entry is a
                // Wednesday (value 3) gets 2 empty cells ahead of it. An empty calendar gives no
                // padding and no rows.
                val cells = List((firstDay?.dayOfWeek?.value ?: 1) - 1) { null } + data.calendar
                // chunked leaves the last week short; getOrNull fills its missing columns with
                // null so every row keeps 7 equal cells.
                cells.chunked(7).forEach { week ->
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        (0 until 7).forEach { i ->
                            val day = week.getOrNull(i)
                            // A null status, as on padding cells, is transparent; statuses not
                            // listed get the neutral surface colour.
                            val color = when (day?.status) {
                                null -> Color.Transparent
                                "Present" -> StatusCompletedBg
                                "Absent" -> StatusBlockedBg
                                "Missed Punch" -> StatusOnHoldBg
                                "Holiday", "On Leave", "Half Day Leave" -> StatusUnderReviewBg
                                else -> surfaceContainerLow
                            }
                            // A square cell; its label is the last two characters of the date with
                            // a leading zero removed, so a date ending in 05 reads 5.
                            Box(
                                modifier = Modifier.weight(1f).aspectRatio(1f).background(color, RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center
                            ) { day?.let { Text(it.date.takeLast(2).trimStart('0')) } }
                        }
                    }
                }
            }

            Section {
                Text("Logs", fontWeight = FontWeight.Bold)
                // Missing in or out times below read as --.
                if (data.logs.isEmpty()) Text("No punches this month", color = onSurfaceVariant)
                data.logs.forEach { log ->
                    Column {
                        Text("${log.date}  ${log.status}", fontWeight = FontWeight.SemiBold)
                        Text("In ${log.in_time ?: "--"}  Out ${log.out_time ?: "--"}  ${log.mode}  (${log.total_punches} punches)", color = onSurfaceVariant)
                    }
                }
            }

            // The holidays block is drawn only when the list has entries.
            if (data.upcoming_holidays.isNotEmpty()) {
                Section {
                    Text("Upcoming Holidays", fontWeight = FontWeight.Bold)
                    data.upcoming_holidays.forEach { Text("${it.name}  ${it.formatted_date}") }
                }
            }

            Section {
                Text("My Regularizations", fontWeight = FontWeight.Bold)
                // Clears any old banner first so a previous outcome does not show inside the new
                // form.
                OutlinedButton(onClick = { regStatusBanner.value = null; showRegularizeDialog.value = true }) { Text("Request Regularization") }
                data.regularizations.forEach { reg ->
                    Column {
                        Text("${reg.date}  ${reg.regularization_type ?: ""}", fontWeight = FontWeight.SemiBold)
                        // The stage label when the server sends one, else the raw status.
                        Text("In ${reg.in_time ?: "--"}  Out ${reg.out_time ?: "--"}  ${reg.stage_label ?: reg.status}", color = onSurfaceVariant)
                    }
                }
            }

            val pending = data.pending_approvals
            // Shown to managers even with nothing pending, and to anyone whose pending count is
            // above zero.
            if (pending != null && (pending.is_manager || pending.total_pending > 0)) {
                Section {
                    // Tier-one requests come first, then tier-two, in one list with the same
                    // actions.
                    Text("Pending Approvals (${pending.total_pending})", fontWeight = FontWeight.Bold)
                    (pending.tier1 + pending.tier2).forEach { reg ->
                        Column {
                            Text("${reg.first_name ?: ""} ${reg.last_name ?: ""} (${reg.code ?: ""})  ${reg.date}", fontWeight = FontWeight.SemiBold)
                            Text("In ${reg.in_time ?: "--"}  Out ${reg.out_time ?: "--"}  ${reg.reason ?: ""}", color = onSurfaceVariant)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Both buttons read isActioningReg, which is handed to the approve
                                // and reject calls.
                                Button(enabled = !isActioningReg.value, onClick = {
                                    scope.launch { approveAttendanceRegularization(reg, loadDashboard, isActioningReg, regStatusBanner, selectedMonth) }
                                }) { Text("Approve") }
                                // Reject only opens the prompt, after clearing the previous
                                // remarks and banner so neither carries over from an earlier
                                // request.
                                OutlinedButton(enabled = !isActioningReg.value, onClick = {
                                    rejectRemarks.value = ""
                                    regStatusBanner.value = null
                                    showRejectPromptDialog.value = reg
                                }) { Text("Reject") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The form fields live in the screen's state, not in the dialog, so their text is still there
    // when the dialog is opened again.
    if (showRegularizeDialog.value) {
        AlertDialog(
            onDismissRequest = { showRegularizeDialog.value = false },
            title = { Text("Request Regularization") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    RegularizeField(regularizeDate, "Date (YYYY-MM-DD)")
                    RegularizeField(regularizeInTime, "In time (HH:mm)")
                    RegularizeField(regularizeOutTime, "Out time (HH:mm)")
                    RegularizeField(regularizeType, "Type")
                    RegularizeField(regularizeReason, "Reason")
                    // Only a failure banner is shown inside the form.
                    regStatusBanner.value?.takeIf { !it.second }?.let { Text(it.first, color = StatusBlockedText) }
                }
            },
            confirmButton = {
                Button(enabled = !isSubmittingReg.value, onClick = {
                    scope.launch {
                        submitRegularization(
                            loadDashboard, isSubmittingReg, regularizeDate, regularizeInTime, regularizeOutTime,
                            regularizeType, regularizeReason, showRegularizeDialog, regStatusBanner, selectedMonth
                        )
                    }
                }) { Text(if (isSubmittingReg.value) "Submitting..." else "Submit") }
            },
            dismissButton = { TextButton(onClick = { showRegularizeDialog.value = false }) { Text("Cancel") } }
        )
    }

    // Open while a request is held in showRejectPromptDialog; the request's id appears in the
    // title.
    showRejectPromptDialog.value?.let { reg ->
        AlertDialog(
            onDismissRequest = { showRejectPromptDialog.value = null },
            title = { Text("Reject Request #${reg.id}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    RegularizeField(rejectRemarks, "Remarks")
                    // As in the form, only a failed outcome shows here.
                    regStatusBanner.value?.takeIf { !it.second }?.let { Text(it.first, color = StatusBlockedText) }
                }
            },
            confirmButton = {
                Button(enabled = !isActioningReg.value, onClick = {
                    scope.launch {
                        rejectAttendanceRegularization(reg, loadDashboard, isActioningReg, rejectRemarks, showRejectPromptDialog, regStatusBanner, selectedMonth)
                    }
                }) { Text("Confirm Reject") }
            },
            dismissButton = { TextButton(onClick = { showRejectPromptDialog.value = null }) { Text("Cancel") } }
        )
    }
}

/**
 * White rounded card with a light shadow that stacks its content with 8 dp gaps; every block of
 * the tab is drawn in one.
 */
@Composable
private fun Section(content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/**
 * A single-line field that writes each edit straight into the given state, so the caller reads the
 * current text from that state.
 */
@Composable
private fun RegularizeField(state: MutableState<String>, label: String) {
    OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}
