package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velbelix.veltario.shared.face.FaceCameraScannerView
import com.velbelix.veltario.shared.face.FaceMatcher
import com.velbelix.veltario.shared.face.KeepScreenOn
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.KioskEmployee
import com.velbelix.veltario.shared.network.KioskPunchResponse
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.errorContainer
import com.velbelix.veltario.shared.theme.onErrorContainer
import com.velbelix.veltario.shared.theme.onSurface
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.theme.primaryContainer
import com.velbelix.veltario.shared.theme.surface
import kotlinx.coroutines.launch

/**
 * The kiosk account's screen: the face scanner punches matched employees in and out; the lock
 * button opens, behind the admin PIN, the menu for face registration, kiosk setup, face sync and
 * leaving kiosk mode.
 */
@Composable
fun KioskAttendanceScreen(onExitKiosk: () -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    var subScreen by remember { mutableStateOf(KioskSubScreen.Attendance) }
    var kioskName by remember { mutableStateOf(AuthPreferences.kioskName) }
    var branchName by remember { mutableStateOf(AuthPreferences.kioskBranchName) }
    val activeProfilesCount = remember { mutableStateOf(FaceMatcher.getProfileCount()) }
    val isSyncingFaces = remember { mutableStateOf(true) }
    val showAdminMenuDialog = remember { mutableStateOf(false) }
    var showPinDialog by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }
    val lastPunchResult = remember { mutableStateOf(KioskPunchResponse()) }
    var isPunching by remember { mutableStateOf(false) }

    KeepScreenOn(true)

    // The registered faces are loaded once when the kiosk opens.
    LaunchedEffect(Unit) { kioskFaceSync(activeProfilesCount, isSyncingFaces, showAdminMenuDialog) }

    when (subScreen) {
        KioskSubScreen.Attendance -> Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(kioskName, color = onSurface, style = appTypography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    Text(
                        "$branchName • ${activeProfilesCount.value} faces registered",
                        color = onSurfaceVariant,
                        style = appTypography.bodySmall
                    )
                }
                if (isSyncingFaces.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                IconButton(
                    onClick = { pinInput = ""; pinError = false; showPinDialog = true },
                    modifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)),
                    content = KioskScreenSlots.adminSettingsIcon
                )
            }
            Spacer(Modifier.height(16.dp))
            Box(modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp))) {
                FaceCameraScannerView(
                    modifier = Modifier,
                    isScanningActive = !isPunching,
                    isEnrollmentMode = false,
                    onFaceDetected = { result ->
                        if (result.faceDetected) {
                            val match = FaceMatcher.matchFace(result.embedding, System.currentTimeMillis())
                            val matchedProfile = match.profile
                            if (match.isMatched && !match.isDebounced && matchedProfile != null) {
                                isPunching = true
                                coroutineScope.launch {
                                    kioskPunchRecord(matchedProfile, match, lastPunchResult)
                                    isPunching = false
                                }
                            }
                        }
                    },
                    onFaceCapturedForEnrollment = {}
                )
            }
            Spacer(Modifier.height(16.dp))
            val punch = lastPunchResult.value
            Surface(shape = RoundedCornerShape(20.dp), color = primaryContainer, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (punch.success) {
                        Text(punch.greeting ?: "", color = primary, style = appTypography.titleMedium.copy(fontWeight = FontWeight.Bold))
                        Text(punch.employee?.name ?: "", color = onSurface, style = appTypography.bodyMedium)
                        Text("${punch.punch_type ?: ""} at ${punch.display_time ?: ""}", color = onSurface, style = appTypography.bodyMedium)
                        Text(punch.message ?: "", color = onSurfaceVariant, style = appTypography.bodySmall)
                    } else {
                        Text("Look at the camera to mark your attendance", color = onSurface, style = appTypography.bodyMedium)
                    }
                }
            }
        }
        KioskSubScreen.RegisterFace -> RegisterFaceContent(onBack = {
            activeProfilesCount.value = FaceMatcher.getProfileCount()
            subScreen = KioskSubScreen.Attendance
        })
    }

    if (showPinDialog) {
        AlertDialog(
            onDismissRequest = { showPinDialog = false },
            title = { Text("Admin Access") },
            text = {
                Column {
                    OutlinedTextField(
                        value = pinInput,
                        onValueChange = { pinInput = it; pinError = false },
                        singleLine = true,
                        placeholder = KioskScreenSlots.pinPlaceholder,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    if (pinError) Text("Incorrect PIN", color = onErrorContainer, style = appTypography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (pinInput == AuthPreferences.kioskAdminPin) {
                            showPinDialog = false
                            showAdminMenuDialog.value = true
                        } else {
                            pinError = true
                        }
                    },
                    content = KioskScreenSlots.unlockButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { showPinDialog = false }, content = KioskScreenSlots.cancelButtonContent)
            }
        )
    }

    if (showAdminMenuDialog.value) {
        Dialog(onDismissRequest = { showAdminMenuDialog.value = false }) {
            Column(modifier = Modifier.clip(RoundedCornerShape(24.dp)).background(surface).padding(12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Admin Menu",
                        modifier = Modifier.weight(1f).padding(start = 12.dp),
                        color = onSurface,
                        style = appTypography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    IconButton(onClick = { showAdminMenuDialog.value = false }, content = KioskScreenSlots.closeIcon)
                }
                Box(modifier = Modifier.fillMaxWidth().clickable {
                    showAdminMenuDialog.value = false
                    subScreen = KioskSubScreen.RegisterFace
                }) { KioskScreenSlots.registerFaceItem() }
                Box(modifier = Modifier.fillMaxWidth().clickable {
                    showAdminMenuDialog.value = false
                    showSettingsDialog = true
                }) { KioskScreenSlots.kioskSetupItem() }
                Box(modifier = Modifier.fillMaxWidth().clickable {
                    isSyncingFaces.value = true
                    coroutineScope.launch { kioskFaceSync(activeProfilesCount, isSyncingFaces, showAdminMenuDialog) }
                }) { KioskScreenSlots.syncFacesItem() }
                Box(modifier = Modifier.fillMaxWidth().clickable { onExitKiosk() }) {
                    KioskScreenSlots.switchToPersonalAppItem()
                }
            }
        }
    }

    if (showSettingsDialog) {
        KioskSettingsDialog(
            onDismiss = { showSettingsDialog = false },
            onSwitchToPersonalMode = onExitKiosk,
            onConfigUpdated = {
                kioskName = AuthPreferences.kioskName
                branchName = AuthPreferences.kioskBranchName
                showSettingsDialog = false
            }
        )
    }
}

/** The admin picks an employee, the scanner captures the face in enrolment mode, and it is registered. */
@Composable
private fun RegisterFaceContent(onBack: () -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    var search by remember { mutableStateOf("") }
    var employees by remember { mutableStateOf<List<KioskEmployee>>(emptyList()) }
    var selectedEmployee by remember { mutableStateOf<KioskEmployee?>(null) }
    val latestEmbedding = remember { mutableStateOf<List<Float>>(emptyList()) }
    val isRegistering = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    LaunchedEffect(search) {
        val res = ApiClient.getKioskEmployees(search)
        if (res.success) employees = res.data
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back to Scanner") }
            Text("Register Employee Face", color = onSurface, style = appTypography.titleMedium.copy(fontWeight = FontWeight.Bold))
        }
        Box(modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(24.dp))) {
            FaceCameraScannerView(
                modifier = Modifier,
                isScanningActive = true,
                isEnrollmentMode = true,
                onFaceDetected = {},
                onFaceCapturedForEnrollment = { latestEmbedding.value = it }
            )
        }
        Text(
            if (latestEmbedding.value.isEmpty()) "Position the face inside the frame" else "Face captured",
            color = onSurfaceVariant,
            style = appTypography.bodySmall
        )
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Search employee by name or code") }
        )
        employees.forEach { emp ->
            val isSelected = emp.id == selectedEmployee?.id
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (isSelected) primaryContainer else surface,
                modifier = Modifier.fillMaxWidth().clickable { selectedEmployee = emp }
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(emp.name, color = onSurface, style = appTypography.bodyMedium.copy(fontWeight = FontWeight.Bold))
                    Text(
                        "${emp.employee_code} • ${emp.designation}${if (emp.has_face_registered) " • Face registered" else ""}",
                        color = onSurfaceVariant,
                        style = appTypography.bodySmall
                    )
                }
            }
        }
        if (successMessage.value.isNotEmpty()) Text(successMessage.value, color = primary, style = appTypography.bodyMedium)
        if (errorMessage.value.isNotEmpty()) {
            Text(
                errorMessage.value,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(errorContainer).padding(10.dp),
                color = onErrorContainer,
                style = appTypography.bodySmall
            )
        }
        val emp = selectedEmployee
        Button(
            onClick = {
                if (emp != null) {
                    isRegistering.value = true
                    successMessage.value = ""
                    errorMessage.value = ""
                    coroutineScope.launch { adminFaceRegisterSubmit(emp, latestEmbedding, isRegistering, successMessage, errorMessage) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = emp != null && latestEmbedding.value.isNotEmpty() && !isRegistering.value
        ) {
            Text(if (emp != null) "Register Face for ${emp.name}" else "Select an employee")
        }
    }
}
