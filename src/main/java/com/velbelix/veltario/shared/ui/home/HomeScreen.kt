package com.velbelix.veltario.shared.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.velbelix.veltario.getFormattedSystemDay
import com.velbelix.veltario.getFormattedSystemShortDate
import com.velbelix.veltario.shared.dynamic.DynamicConfigManager
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.DashboardData
import com.velbelix.veltario.shared.theme.background
import com.velbelix.veltario.shared.ui.components.BrandedLoader
import kotlinx.coroutines.delay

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
    val user = ApiClient.getCurrentUser()
    
    // If user is null, force sign out
    if (user == null) {
        // Keyed on Unit so logout and onLogout fire once, not on every recomposition.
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
        return
    }

    var dashboardData by remember { mutableStateOf<DashboardData?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Runs once while the screen stays composed. The config sync finishes before the first
    // dashboard request. The polling loop is cancelled when HomeScreen leaves composition.
    LaunchedEffect(Unit) {
        // Fetch remote dynamic config
        DynamicConfigManager.syncConfig()

        // Initial dashboard load
        val res = ApiClient.getDashboardData()
        if (res.success) {
            dashboardData = res.data
        }
        // Cleared even when the first load fails, so the screen shows fallback values instead of
        // the loader forever.
        isLoading = false

        // Poll the dashboard every 15 seconds
        while (true) {
            delay(15_000)
            val live = ApiClient.getDashboardData()
            // A failed poll keeps the last good data rather than clearing it.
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
    val userRole = data?.user?.role?.takeIf { it.isNotBlank() } ?: user.role_name ?: "Software Developer"
    val userCode = data?.user?.employeeCode?.takeIf { it.isNotBlank() } ?: user.employee_id ?: "S78626"
    // No blank check here, so an empty backend avatarUrl is used over the user's.
    val avatarUrl = data?.user?.avatarUrl ?: user.avatarUrl
    
    val att = data?.attendance_overview
    // Tried in order: firstPunch, clockInTime, loggedInAt; the first non-blank one wins.
    val firstPunch = att?.firstPunch?.takeIf { it.isNotBlank() } 
        ?: att?.clockInTime?.takeIf { it.isNotBlank() } 
        ?: att?.loggedInAt?.takeIf { it.isNotBlank() } 
        ?: "11:20 AM"
    val lastPunch = att?.lastPunch?.takeIf { it.isNotBlank() } 
        ?: att?.clockOutTime?.takeIf { it.isNotBlank() } 
        ?: att?.lastPunchedAt?.takeIf { it.isNotBlank() } 
        ?: "04:20 PM"
    
    val tasksCount = data?.stats?.upcoming_meetings ?: 0
    val leavesAvailable = data?.leaves_summary?.available ?: 23.0
    val totalLeaves = data?.leaves_summary?.total ?: 24.0

    // System date labels, computed once
    val currentDayLabel = remember { getFormattedSystemDay() }
    val currentDateLabel = remember { getFormattedSystemShortDate() }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF3F6FD))
    ) {
        // Passes the BoxWithConstraints scope so the content can read the available size.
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
