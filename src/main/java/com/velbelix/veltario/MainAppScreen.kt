/*
 * Builds the signed-in shell as one column: an optional announcement banner on top, then a body
 * that shows an open page, Home's dashboard or the selected tab's screen, with the version and
 * assistant dialogs drawn over it. Two remembered states drive the body: page, when non-null, wins
 * over selectedTab, and only HomeScreen's callbacks and the More page set a page, so the tab is
 * always Home while a page is open. Two effects start on entry: one fetches announcements once,
 * the other applies voice navigation requests. Each dialog is a boolean flag, and more than one
 * can be up at once.
 */
package com.velbelix.veltario

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.network.AnnouncementDto
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AppUpdateData
import com.velbelix.veltario.shared.network.AppVersionHistoryItem
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.theme.PrimaryContainer
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.onPrimaryContainer
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.ui.attendance.AttendanceScreen
import com.velbelix.veltario.shared.ui.home.HomeScreen
import com.velbelix.veltario.shared.ui.notifications.NotificationsScreen
import com.velbelix.veltario.shared.ui.tasksheet.TasksheetScreen
import com.velbelix.veltario.shared.ui.salesvisit.SalesVisitScreen
import com.velbelix.veltario.shared.ui.approvals.ApprovalsScreen
import com.velbelix.veltario.shared.ui.assistant.SophiaAmbientSheet
import com.velbelix.veltario.shared.ui.leave.LeaveScreen
import com.velbelix.veltario.shared.update.InAppUpdateController
import com.velbelix.veltario.shared.voice.VoiceNavigationState
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** The tabs, each with the permission a user needs to open it. */
enum class MainTab(val permission: String) {
    Home("mobile.overview"), Tracker("mobile.attendance"), Tasks("mobile.tasks"), Leaves("mobile.leaves"), Approvals("mobile.approvals")
}

/** Pages that Home opens over the tabs. */
private enum class MainPage { Visits, Notifications, More }

/**
 * The signed-in shell: Home's dashboard, the tab it opens (each with "Return to Overview"), the
 * pages it opens, the announcement banner and the version dialogs.
 */
@Composable
fun MainAppScreen(onLogout: () -> Unit) {
    // Body state: when page holds a value it is drawn instead of whatever tab selectedTab names.
    val selectedTab = remember { mutableStateOf(MainTab.Home) }
    val page = remember { mutableStateOf<MainPage?>(null) }
    val showVersionCheck = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    val showSophia = remember { mutableStateOf(false) }
    // The single unread announcement shown in the banner; null hides the banner.
    val announcement = remember { mutableStateOf<AnnouncementDto?>(null) }

    // Runs once while the screen stays in composition and picks the first active announcement
    // whose id is above the last one acknowledged. Closing stores that id, so it and every lower
    // id are skipped from then on.
    LaunchedEffect(Unit) {
        announcement.value = ApiClient.getActiveAnnouncements()
            .firstOrNull { it.id > AuthPreferences.lastSeenAnnouncementId }
    }
    // A voice action (assistant, deep link, broadcast) opens its tab and shows its message.
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // Each non-null request is applied once: the shared value is reset to null first so the
        // same request is not handled again, then any open page is closed so the chosen tab is
        // actually visible.
        VoiceNavigationState.pendingNavigation.filterNotNull().collect { (tab, message) ->
            VoiceNavigationState.pendingNavigation.value = null
            page.value = null
            selectedTab.value = tab
            // A toast only when the request carries a message.
            message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Acknowledge and the dismiss icon run the same close, so either one marks the
        // announcement as seen.
        announcement.value?.let { item ->
            val close = {
                AuthPreferences.lastSeenAnnouncementId = item.id
                announcement.value = null
            }
            Surface(color = PrimaryContainer, modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.title, fontWeight = FontWeight.Bold, color = onPrimaryContainer)
                        Text(item.message, color = onPrimaryContainer, style = appTypography.bodySmall)
                    }
                    Button(onClick = close, content = AppComposables.acknowledgeLabel)
                    IconButton(onClick = close, content = AppComposables.announcementDismissIcon)
                }
            }
        }
        // weight(1f) gives the body all the height the banner leaves.
        Box(modifier = Modifier.weight(1f)) {
            val openPage = page.value
            when {
                // A page's title is its enum name. Back always returns to the tabs, not to the
                // page that opened it, e.g. Notifications opened from More goes straight back to
                // Home.
                openPage != null -> SubPage(openPage.name, onBack = { page.value = null }) {
                    when (openPage) {
                        MainPage.More -> Column {
                            TextButton(onClick = { showSophia.value = true }) { Text("Ask Sophia") }
                            TextButton(onClick = { page.value = MainPage.Notifications }) { Text("Notifications") }
                            // Sales Visits is listed only for users with the mobile.sales
                            // permission.
                            if (ApiClient.hasPermission("mobile.sales")) TextButton(onClick = { page.value = MainPage.Visits }) { Text("Sales Visits") }
                            TextButton(onClick = { showVersionCheck.value = true }) { Text("Check for Updates") }
                            TextButton(onClick = { showHistory.value = true }) { Text("Version History") }
                            TextButton(onClick = onLogout) { Text("Logout") }
                        }
                        MainPage.Notifications -> NotificationsScreen()
                        MainPage.Visits -> SalesVisitScreen()
                    }
                }
                // Home's shortcuts switch tabs for Attendance, Leave, Tasks and Approvals, but
                // open Visits, More and Notifications as pages over the tabs.
                selectedTab.value == MainTab.Home -> HomeScreen(
                    onNavigateToAttendance = { selectedTab.value = MainTab.Tracker },
                    onNavigateToLeave = { selectedTab.value = MainTab.Leaves },
                    onNavigateToVisits = { page.value = MainPage.Visits },
                    onNavigateToTasks = { selectedTab.value = MainTab.Tasks },
                    onNavigateToApprovals = { selectedTab.value = MainTab.Approvals },
                    onOpenMore = { page.value = MainPage.More },
                    onOpenNotifications = { page.value = MainPage.Notifications },
                    onLogout = onLogout,
                    onOpenVersionCheck = { showVersionCheck.value = true }
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    TextButton(onClick = { mainAppScreenSelectHome(selectedTab) }, content = AppComposables.returnToOverviewLabel)
                    // A tab the user may not open (a voice action can select any) shows only the way back.
                    if (ApiClient.hasPermission(selectedTab.value.permission)) when (selectedTab.value) {
                        MainTab.Tracker -> AttendanceScreen()
                        MainTab.Tasks -> TasksheetScreen()
                        MainTab.Leaves -> LeaveScreen()
                        MainTab.Approvals -> ApprovalsScreen()
                        // Home is drawn by the branch above; this case only makes the when cover
                        // every tab.
                        MainTab.Home -> {}
                    }
                }
            }
        }
    }

    // Drawn after the column so they overlay the body. Opening history from the check dialog does
    // not close the check, so both dialogs can be up together.
    if (showVersionCheck.value) VersionCheckDialog(onClose = { showVersionCheck.value = false }, onOpenHistory = { showHistory.value = true })
    if (showHistory.value) VersionHistoryDialog(onClose = { showHistory.value = false })
    // Sophia gets the selected tab's name upper-cased, e.g. TRACKER; from the More page, where the
    // tab is always Home, that is HOME.
    if (showSophia.value) SophiaAmbientSheet(selectedTab.value.name.uppercase(), onDismiss = { showSophia.value = false })
}

/**
 * A back icon and bold title above the page's content; back only runs onBack, which the caller
 * uses to close the page.
 */
@Composable
private fun SubPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = AppComposables.subPageBackIcon)
            Text(title, style = appTypography.titleMedium, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/**
 * Starts the update check once when the dialog opens. While checking it says so, afterwards it
 * shows the returned message or nothing; Update Now appears only when the latest result has
 * has_update true, and it starts the in-app update flow before closing.
 */
@Composable
private fun VersionCheckDialog(onClose: () -> Unit, onOpenHistory: () -> Unit) {
    val checking = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val latest = remember { mutableStateOf<AppUpdateData?>(null) }
    val history: MutableState<List<AppVersionHistoryItem>> = remember { mutableStateOf(emptyList()) }
    LaunchedEffect(Unit) { checkAppUpdateManually(checking, message, latest, history) }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("App Version", modifier = Modifier.weight(1f))
                IconButton(onClick = onClose, content = AppComposables.versionCheckCloseIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(shape = RoundedCornerShape(12.dp), color = PrimaryContainer, content = AppComposables.installedVersionCard)
                Text(if (checking.value) "Checking for updates..." else message.value.orEmpty())
                TextButton(onClick = onOpenHistory) { Text("Version History") }
            }
        },
        confirmButton = {
            val update = latest.value
            if (update?.has_update == true) {
                Button(onClick = { InAppUpdateController.startUpdateFlow(update); onClose() }, content = AppComposables.updateNowLabel)
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = AppComposables.versionCheckCloseLabel) }
    )
}

/**
 * Loads the history once on open; Refresh reloads in the dialog's own scope, which is cancelled
 * when the dialog leaves composition. The loading text shows only while the list is still empty,
 * so a refresh keeps the old rows visible.
 */
@Composable
private fun VersionHistoryDialog(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val history: MutableState<List<AppVersionHistoryItem>> = remember { mutableStateOf(emptyList()) }
    LaunchedEffect(Unit) { loadAppVersionHistory(loading, history) }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version History")
                Surface(shape = RoundedCornerShape(8.dp), color = primary, content = AppComposables.historyBuildChip)
            }
        },
        text = {
            if (loading.value && history.value.isEmpty()) Text("Loading...")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(history.value) { item ->
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("v${item.version} (Build ${item.version_code})", fontWeight = FontWeight.Bold)
                            // Tags the row whose build number equals the running app's version
                            // code.
                            if (item.version_code == ApiClient.APP_VERSION_CODE) {
                                Surface(shape = RoundedCornerShape(6.dp), color = primary, content = AppComposables.currentVersionTag)
                            }
                        }
                        // Title and notes are shown only when present.
                        item.release_title?.let { Text(it) }
                        item.release_notes?.let { Text(it, style = appTypography.bodySmall) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { mainAppScreenLoadVersionHistory(loading, history) } }, content = AppComposables.refreshHistoryLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = AppComposables.historyCloseLabel) }
    )
}
