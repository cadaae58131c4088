/*
 * Builds the home dashboard: HomeScreen checks for a signed-in user, loads dashboard data from
 * ApiClient and then flattens it into plain strings and numbers with fallbacks. Those values and
 * the navigation callbacks go to homeScreenContent, which lays out a header and permission-gated
 * cards. Until the first load finishes, a full-screen loader replaces the dashboard. After that,
 * the same effect keeps refreshing the shared dashboard state, and each successful refresh
 * recomposes the cards with new values.
 */
package com.velbelix.veltario.shared.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.getFormattedSystemDay
import com.velbelix.veltario.getFormattedSystemShortDate
import com.velbelix.veltario.shared.dynamic.DynamicConfigManager
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.AttendanceOverviewDto
import com.velbelix.veltario.shared.network.DashboardData
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.background
import com.velbelix.veltario.shared.ui.components.BrandedLoader
import com.velbelix.veltario.shared.ui.components.UserAvatar
import kotlinx.coroutines.delay

/**
 * The navigation and dialog callbacks are only forwarded to buttons and cards. The screen itself
 * calls just onLogout, and only when there is no current user.
 */
@Composable
fun HomeScreen(
    onNavigateToAttendance: () -> Unit,
    onNavigateToLeave: () -> Unit,
    onNavigateToVisits: () -> Unit,
    onNavigateToTasks: () -> Unit = {},
    onNavigateToQuest: () -> Unit = {},
    onNavigateToApprovals: () -> Unit = {},
    onOpenMore: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    onLogout: () -> Unit = {},
    onOpenVersionCheck: () -> Unit = {}
) {
    val user = ApiClient.currentUser
    
    // If user is null, force sign out
    if (user == null) {
        // Keyed on Unit, this runs once while this branch stays in composition. It clears the
        // session and then hands control to the caller through onLogout.
        LaunchedEffect(Unit) {
            ApiClient.logout()
            onLogout()
        }
        Box(
            modifier = Modifier.fillMaxSize().background(background),
            contentAlignment = Alignment.Center
        ) {
            BrandedLoader(text = "Redirecting to Sign In...")
        }
        // The early return keeps the dashboard state, the loading effect and the layout from
        // composing without a user, so everything below may treat user as non-null.
        return
    }

    var dashboardData by remember { mutableStateOf<DashboardData?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // The initial load and the polling loop share this one coroutine. Compose cancels it when
    // HomeScreen leaves composition, which ends the otherwise endless loop at its delay.
    LaunchedEffect(Unit) {
        // Fetch remote dynamic config
        DynamicConfigManager.syncConfig()

        // Initial dashboard load
        val res = ApiClient.getDashboardData()
        if (res.success) {
            dashboardData = res.data
        }
        // This is cleared whether or not the first request succeeded. A failed first load
        // therefore still shows the dashboard, built entirely from the user object and fixed
        // fallbacks.
        isLoading = false

        // Poll the dashboard every 15 seconds
        while (true) {
            delay(15_000)
            // A failed poll leaves dashboardData unchanged, so the cards keep the last successful
            // values until a later poll succeeds.
            val live = ApiClient.getDashboardData()
            if (live.success) {
                dashboardData = live.data
            }
        }
    }

    if (isLoading) {
        Box(
            modifier = Modifier.fillMaxSize().background(background),
            contentAlignment = Alignment.Center
        ) {
            BrandedLoader(text = "Loading Overview...")
        }
        return
    }

    val data = dashboardData
    
    // User Info from backend or user fallback
    val userName = data?.user?.name?.takeIf { it.isNotBlank() } ?: user.name ?: "Alex Morgan"
    // Each field tries the dashboard value, then the user object, then a fixed literal. Blank
    // backend strings are skipped, so a role of "" with role_name "Manager" shows "Manager".
    val userRole = data?.user?.role?.takeIf { it.isNotBlank() } ?: user.role_name ?: "Software Developer"
    val userCode = data?.user?.employeeCode?.takeIf { it.isNotBlank() } ?: user.employee_id ?: "S78626"
    // Unlike the fields above, a blank avatar URL from the dashboard is not skipped, and there is
    // no literal fallback, so this can stay null.
    val avatarUrl = data?.user?.avatarUrl ?: user.avatarUrl
    
    val att = data?.attendance_overview
    // Three attendance fields are tried in order and blank ones are skipped. With firstPunch ""
    // and clockInTime "09:05 AM", the card shows "09:05 AM"; if all three are empty or missing, it
    // shows the fixed literal.
    val firstPunch = att?.firstPunch?.takeIf { it.isNotBlank() } 
        ?: att?.clockInTime?.takeIf { it.isNotBlank() } 
        ?: att?.loggedInAt?.takeIf { it.isNotBlank() } 
        ?: "11:20 AM"
    val lastPunch = att?.lastPunch?.takeIf { it.isNotBlank() } 
        ?: att?.clockOutTime?.takeIf { it.isNotBlank() } 
        ?: att?.lastPunchedAt?.takeIf { it.isNotBlank() } 
        ?: "04:20 PM"
    
    // The task count shown on the tasks card comes from the upcoming_meetings stat.
    val tasksCount = data?.stats?.upcoming_meetings ?: 0
    // These stay as Double and are interpolated directly, so a balance of 5.5 of 24.0 shows as
    // "5.5 of 24.0 days available".
    val leavesAvailable = data?.leaves_summary?.available ?: 23.0
    val totalLeaves = data?.leaves_summary?.total ?: 24.0

    // System date labels, computed once
    val currentDayLabel = remember { getFormattedSystemDay() }
    val currentDateLabel = remember { getFormattedSystemShortDate() }

    // The constraints scope is passed down as `this` so the content column can take exactly the
    // available width before it becomes scrollable.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF3F6FD))
    ) {
        // Arguments are positional. Many share the type () -> Unit, so reordering them still
        // compiles but wires the wrong action to a button or card.
        homeScreenContent(
            onOpenMore,
            onOpenVersionCheck,
            onOpenNotifications,
            avatarUrl,
            userName,
            userRole,
            userCode,
            onNavigateToTasks,
            onNavigateToApprovals,
            onNavigateToVisits,
            tasksCount,
            onNavigateToLeave,
            onNavigateToAttendance,
            leavesAvailable,
            totalLeaves,
            firstPunch,
            lastPunch,
            att,
            this
        )
    }
}

// Row content of the tasks card: summary text on the left, navigation button on the right.
@Composable
private fun TasksCard(tasksCount: Int, onNavigateToTasks: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight lets the text take the remaining width, so long text wraps instead of pushing the
        // Go button off the row.
        Column(modifier = Modifier.weight(1f)) {
            // Any count of zero or below shows the empty message.
            Text(
                text = if (tasksCount > 0) "$tasksCount tasks in progress today" else "No tasks logged for today",
                style = appTypography.bodyMedium.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
                color = Color(0xFF1E1E2D)
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = "Tap to log hours or allocate routine tasks",
                style = appTypography.bodySmall.copy(fontSize = 12.sp),
                color = Color(0xFF757575)
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        TextButton(
            onClick = onNavigateToTasks,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = Color(0xFF0D5C3A)
            )
        ) {
            Text(
                text = "Go",
                style = appTypography.labelMedium.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}

/**
 * Gives every dashboard card the same rounded white surface, thin border and shadow. Callers
 * supply size and click handling through modifier.
 */
@Composable
private fun BentoCardContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        shadowElevation = 4.dp, // Light crisp elegant shadows
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFEFF2F8))
    ) {
        content()
    }
}

/** The dashboard: who is signed in, today's punches, leave balance, tasks and the ways out of Home. */
@Composable
fun homeScreenContent(
    onOpenMore: () -> Unit,
    onOpenVersionCheck: () -> Unit,
    onOpenNotifications: () -> Unit,
    avatarUrl: String?,
    userName: String,
    userRole: String,
    userCode: String,
    onNavigateToTasks: () -> Unit,
    onNavigateToApprovals: () -> Unit,
    onNavigateToVisits: () -> Unit,
    tasksCount: Int,
    onNavigateToLeave: () -> Unit,
    onNavigateToAttendance: () -> Unit,
    leavesAvailable: Double,
    totalLeaves: Double,
    firstPunch: String,
    lastPunch: String,
    att: AttendanceOverviewDto?,
    boxScope: BoxWithConstraintsScope
) {
    // The fixed width comes from the parent constraints. Because padding is applied after
    // verticalScroll, the 16dp inset sits inside the scrolling area and scrolls with the content.
    Column(
        modifier = Modifier.width(boxScope.maxWidth).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The user name is passed along with the URL, and the avatar is fixed at 48dp square.
            UserAvatar(avatarUrl, userName, modifier = Modifier.width(48.dp).height(48.dp))
            Spacer(Modifier.width(12.dp))
            // Weight keeps the name column between the avatar and the three icon buttons, so the
            // buttons stay at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(userName, style = appTypography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Text("$userRole • $userCode", style = appTypography.bodySmall, color = Color(0xFF757575))
            }
            IconButton(onClick = onOpenNotifications) { Icon(Icons.Rounded.Notifications, contentDescription = "Notifications") }
            IconButton(onClick = onOpenVersionCheck) { Icon(Icons.Rounded.Info, contentDescription = "Version") }
            IconButton(onClick = onOpenMore) { Icon(Icons.Rounded.MoreVert, contentDescription = "More") }
        }
        // Each module's card shows only to a user who may open it.
        if (ApiClient.hasPermission("mobile.attendance")) BentoCardContainer(modifier = Modifier.fillMaxWidth().clickable(onClick = onNavigateToAttendance)) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text("Attendance", style = appTypography.labelMedium, color = Color(0xFF757575))
                Text("In $firstPunch  •  Out $lastPunch", style = appTypography.bodyLarge.copy(fontWeight = FontWeight.Bold))
                // The elvis binds first, so a backend statusSummary always wins. Without it,
                // is_clocked_in decides, and a null att reads as "Not clocked in".
                Text(
                    att?.statusSummary ?: if (att?.is_clocked_in == true) "Clocked in" else "Not clocked in",
                    style = appTypography.bodySmall, color = Color(0xFF757575)
                )
            }
        }
        if (ApiClient.hasPermission("mobile.leaves")) BentoCardContainer(modifier = Modifier.fillMaxWidth().clickable(onClick = onNavigateToLeave)) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text("Leave balance", style = appTypography.labelMedium, color = Color(0xFF757575))
                Text("$leavesAvailable of $totalLeaves days available", style = appTypography.bodyLarge.copy(fontWeight = FontWeight.Bold))
            }
        }
        // This container has no clickable modifier, so only the Go button inside TasksCard opens
        // tasks.
        if (ApiClient.hasPermission("mobile.tasks")) BentoCardContainer(modifier = Modifier.fillMaxWidth()) { TasksCard(tasksCount, onNavigateToTasks) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both half-width cards use weight(1f). If only one permission is granted, that card
            // fills the whole row.
            if (ApiClient.hasPermission("mobile.approvals")) BentoCardContainer(modifier = Modifier.weight(1f).clickable(onClick = onNavigateToApprovals)) {
                Text("Approvals", modifier = Modifier.padding(18.dp), style = appTypography.bodyMedium.copy(fontWeight = FontWeight.Bold))
            }
            if (ApiClient.hasPermission("mobile.sales")) BentoCardContainer(modifier = Modifier.weight(1f).clickable(onClick = onNavigateToVisits)) {
                Text("Sales Visits", modifier = Modifier.padding(18.dp), style = appTypography.bodyMedium.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}
