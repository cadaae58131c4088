/*
 * Shows a modal dialog where a kiosk device's station name, assigned branch and admin PIN can be
 * edited and sent to the server. On first composition it seeds local state from AuthPreferences,
 * then loads the branch list once through ApiClient.getKioskBranches. The Save button launches a
 * coroutine that, when the PIN section is expanded, first calls configureKioskDevice with the new
 * and current PIN, then calls it again with the stored PIN and no new PIN. Only after that second
 * call succeeds are the name and branch written back to AuthPreferences and onConfigUpdated
 * invoked. The status text and isError flag drive the message box shown above the footer.
 */
package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.KioskBranch
import com.velbelix.veltario.shared.storage.AuthPreferences
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.borderColor
import com.velbelix.veltario.shared.theme.errorContainer
import com.velbelix.veltario.shared.theme.onErrorContainer
import com.velbelix.veltario.shared.theme.onPrimary
import com.velbelix.veltario.shared.theme.onSurface
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.theme.primaryContainer
import com.velbelix.veltario.shared.theme.surface
import com.velbelix.veltario.shared.theme.surfaceContainerLow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The dialog never hides itself: onDismiss is called by the close icon and by an outside tap or
 * back press, onSwitchToPersonalMode by the outlined footer button, and onConfigUpdated only after
 * a successful save plus a 600 ms pause. The caller must remove the dialog from composition in
 * whichever callback it treats as closing.
 */
@Composable
fun KioskSettingsDialog(
    onDismiss: () -> Unit,
    onSwitchToPersonalMode: () -> Unit,
    onConfigUpdated: () -> Unit
) {
    // This scope is cancelled when the dialog leaves composition, so dismissing it while a save
    // request is suspended stops the coroutine, and the later steps, including writing to
    // AuthPreferences, do not run.
    val coroutineScope = rememberCoroutineScope()
    
    // Fields
    var kioskName by remember { mutableStateOf(AuthPreferences.kioskName) }
    // Branch id and name are kept as separate states but are always assigned as a pair, so the
    // name later saved to AuthPreferences matches the id that was sent to the server.
    var selectedBranchId by remember { mutableStateOf(AuthPreferences.kioskBranchId) }
    var selectedBranchName by remember { mutableStateOf(AuthPreferences.kioskBranchName) }
    
    // PIN change
    var currentPin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    // The same flag expands the PIN section and makes Save run the PIN step. Collapsing the
    // section skips the PIN change even if both fields still hold text, because the field values
    // stay in state while hidden.
    var isChangingPin by remember { mutableStateOf(false) }

    // Branches List
    var branches by remember { mutableStateOf<List<KioskBranch>>(emptyList()) }
    // Starts true so the spinner shows from the first frame, and is cleared after the fetch
    // whatever its result, so a failed request ends in the fallback text rather than an endless
    // spinner.
    var isLoadingBranches by remember { mutableStateOf(true) }

    // Status
    var isSaving by remember { mutableStateOf(false) }
    // A null message hides the status box entirely. Save clears it at the start of every attempt,
    // so an old error disappears once the user tries again.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    // Only picks colors for the status box: error container for true, a tinted primary container
    // for false.
    var isError by remember { mutableStateOf(false) }

    // Fetch active branches
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the dialog enters composition. A failed or
        // empty response leaves branches empty and keeps the stored branch id as the selection.
        val res = ApiClient.getKioskBranches()
        if (res.success && res.data.isNotEmpty()) {
            branches = res.data
            // Auto-select first if current is not in list
            if (branches.none { it.id == selectedBranchId }) {
                selectedBranchId = branches.first().id
                selectedBranchName = branches.first().name
            }
        }
        isLoadingBranches = false
    }

    // usePlatformDefaultWidth = false drops the platform's fixed dialog width, so the inner Box
    // can take 92% of the window width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // clip comes before background so the fill is rounded, and the border is drawn with the
        // same 28 dp shape. Padding is applied last, so it insets the content inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(28.dp))
                .background(surface)
                .border(1.dp, borderColor, RoundedCornerShape(28.dp))
                .padding(24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Scrolling keeps the footer buttons reachable when the branch list, the PIN fields
            // and the status box together grow taller than the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // HEADER
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(primaryContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            // A null contentDescription marks the icon as decorative for
                            // accessibility services; the same applies to the other icons here.
                            Icon(
                                Icons.Rounded.Settings,
                                null,
                                tint = primary
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                "Kiosk Configuration",
                                color = onSurface,
                                style = appTypography.titleMedium.copy(
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            Text(
                                "Office Location & Security Setup",
                                color = onSurfaceVariant,
                                style = appTypography.bodySmall
                            )
                        }
                    }
                    
                    // Closing only calls onDismiss. Unsaved edits live in this composition's state
                    // and are lost once the caller removes the dialog.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Rounded.Close, null, tint = onSurfaceVariant)
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Kiosk Name / Name identifier field
                Text(
                    "Kiosk Name / Station",
                    color = onSurface,
                    style = appTypography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Spacer(Modifier.height(6.dp))
                // The name is kept and sent exactly as typed, with no trimming or blank check
                // before Save.
                OutlinedTextField(
                    value = kioskName,
                    onValueChange = { kioskName = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("e.g. Entrance Door RFID Station") },
                    leadingIcon = { Icon(Icons.Rounded.Edit, null) },
                    shape = RoundedCornerShape(14.dp)
                )

                Spacer(Modifier.height(16.dp))

                // Dynamic Branch / Office Selector
                Text(
                    "Assigned Office / Branch",
                    color = onSurface,
                    style = appTypography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Spacer(Modifier.height(6.dp))

                // While loading, a fixed 48 dp box holds the spinner in place of the branch list.
                if (isLoadingBranches) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = primary,
                            strokeWidth = 2.dp
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, borderColor, RoundedCornerShape(14.dp))
                            .background(surfaceContainerLow)
                            .padding(8.dp)
                    ) {
                        // With no branches loaded, a static label is shown and no row can be
                        // selected, so Save sends whatever branch id was read from
                        // AuthPreferences.
                        if (branches.isEmpty()) {
                            // Default standard fallback display
                            Text(
                                "Northgate Head Office (Default)",
                                modifier = Modifier.padding(8.dp),
                                color = onSurfaceVariant,
                                style = appTypography.bodySmall
                            )
                        } else {
                            // A row is highlighted when its id equals selectedBranchId. If two
                            // branches share an id, both rows show as selected together.
                            branches.forEach { branch ->
                                val isSelected = branch.id == selectedBranchId
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(
                                            if (isSelected) primary.copy(alpha = 0.12f)
                                            else Color.Transparent
                                        )
                                        .clickable {
                                            // Tapping anywhere on the row sets the same id and
                                            // name pair as the radio button below, so either
                                            // target selects the branch.
                                            selectedBranchId = branch.id
                                            selectedBranchName = branch.name
                                        }
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            Icons.Rounded.LocationOn,
                                            null,
                                            modifier = Modifier.size(18.dp),
                                            tint = if (isSelected) primary else onSurfaceVariant
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Column {
                                            Text(
                                                branch.name,
                                                color = if (isSelected) primary else onSurface,
                                                style = appTypography.bodyMedium.copy(
                                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                                )
                                            )
                                            // The city line is left out when the city is empty or
                                            // only whitespace, so such rows show just the name.
                                            if (branch.city.isNotBlank()) {
                                                Text(
                                                    branch.city,
                                                    color = onSurfaceVariant,
                                                    style = appTypography.bodySmall.copy(fontSize = 11.sp)
                                                )
                                            }
                                        }
                                    }
                                    // The radio button handles its own taps rather than passing
                                    // them to the row's clickable, so it repeats the same
                                    // assignment.
                                    RadioButton(
                                        selected = isSelected,
                                        onClick = {
                                            selectedBranchId = branch.id
                                            selectedBranchName = branch.name
                                        },
                                        colors = RadioButtonDefaults.colors(selectedColor = primary)
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // PIN Updater Section Triggered
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { isChangingPin = !isChangingPin }
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.Lock, null, modifier = Modifier.size(18.dp), tint = primary)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Change Kiosk Admin PIN",
                            color = onSurface,
                            style = appTypography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                    }
                    // The arrow follows isChangingPin: up while the PIN fields are shown, down
                    // while they are hidden.
                    Icon(
                        if (isChangingPin) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                        null,
                        tint = onSurfaceVariant
                    )
                }

                // The PIN fields are composed only while the section is expanded. Their values
                // survive collapsing, because currentPin and newPin are held above this block.
                if (isChangingPin) {
                    Spacer(Modifier.height(8.dp))
                    // PasswordVisualTransformation only masks what is displayed. No keyboard type
                    // or length limit is set, so any characters are accepted and checked only for
                    // blankness at Save.
                    OutlinedTextField(
                        value = currentPin,
                        onValueChange = { currentPin = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("Current PIN *") },
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newPin,
                        onValueChange = { newPin = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("New PIN *") },
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(12.dp)
                    )
                }

                // Status Messages Display
                statusMessage?.let { msg ->
                    Spacer(Modifier.height(12.dp))
                    // The box appears just above the footer. A success message uses
                    // primaryContainer at 50% alpha, and an error uses errorContainer.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isError) errorContainer else primaryContainer.copy(alpha = 0.5f))
                            .padding(10.dp)
                    ) {
                        Text(
                            msg,
                            color = if (isError) onErrorContainer else primary,
                            style = appTypography.bodySmall
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                // FOOTER BUTTONS
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Revert / Cancel mode change
                    OutlinedButton(
                        onClick = onSwitchToPersonalMode,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = onSurfaceVariant
                        )
                    ) {
                        // Pressing this calls onSwitchToPersonalMode at once, with no
                        // confirmation, and nothing typed in the dialog is saved.
                        Icon(Icons.Rounded.SwapHoriz, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        // With weights 1 and 1.2, this button gets 1/2.2 of the row, about 45%
                        // after the 10 dp gap. A single line with an ellipsis stops the label from
                        // wrapping on narrow screens.
                        Text("Personal Mode", style = appTypography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    // Save Configuration Button
                    Button(
                        onClick = {
                            isSaving = true
                            statusMessage = null
                            coroutineScope.launch {
                                // 1. If changing PIN, verify the current one first
                                if (isChangingPin) {
                                    // A blank current or new PIN, including whitespace only, stops
                                    // the save before any network call. isSaving is reset here
                                    // because the early return skips the reset at the end.
                                    if (currentPin.isBlank() || newPin.isBlank()) {
                                        statusMessage = "Both current and new PINs are required for update."
                                        isError = true
                                        isSaving = false
                                        return@launch
                                    }
                                    // The first call authenticates with the typed current PIN and
                                    // passes newPin to be set, together with the current name and
                                    // branch id. A failure shows the server's error text when it
                                    // has one, otherwise the fallback text, and stops before the
                                    // second call.
                                    val pinRes = ApiClient.configureKioskDevice(AuthPreferences.kioskDeviceUid, kioskName, selectedBranchId, newPin, currentPin)
                                    if (!pinRes.success) {
                                        statusMessage = pinRes.error ?: "Invalid Kiosk Admin PIN. Please try again."
                                        isError = true
                                        isSaving = false
                                        return@launch
                                    }
                                    // The server now checks the new PIN, so a retry sends it as
                                    // the current one.
                                    AuthPreferences.kioskAdminPin = newPin
                                    currentPin = newPin
                                }

                                // 2. Update remote configurations
                                // Sends only the device name and branch id, checked against the
                                // stored PIN. The PIN travels separately in the call above.
                                val updateRes = ApiClient.configureKioskDevice(AuthPreferences.kioskDeviceUid, kioskName, selectedBranchId, null, AuthPreferences.kioskAdminPin)
                                
                                // Local preferences are updated only after the server accepts. On
                                // failure AuthPreferences keeps its old name and branch, so
                                // reopening the dialog shows the previous values.
                                if (updateRes.success) {
                                    // Save locally as well
                                    AuthPreferences.kioskName = kioskName
                                    // The branch id and name are written together, matching the
                                    // pair chosen in the list or by the automatic first-branch
                                    // fallback.
                                    AuthPreferences.kioskBranchId = selectedBranchId
                                    AuthPreferences.kioskBranchName = selectedBranchName
                                    statusMessage = "Configuration saved successfully!"
                                    isError = false
                                    
                                    // Wait a small beat then notify updated
                                    delay(600)
                                    // The 600 ms pause before this callback leaves the success
                                    // message on screen briefly. isSaving stays true during the
                                    // pause, so Save stays disabled until the callback returns.
                                    onConfigUpdated()
                                } else {
                                    // Falls back to a generic message when the response carries no
                                    // error text. The PIN step may already have succeeded at this
                                    // point, and in that case AuthPreferences holds the new PIN.
                                    statusMessage = updateRes.error ?: "Failed to update configuration on server."
                                    isError = true
                                }
                                // Reached after both outcomes of the second call. The early
                                // returns above reset isSaving themselves.
                                isSaving = false
                            }
                        },
                        modifier = Modifier.weight(1.2f),
                        enabled = !isSaving,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primary
                        )
                    ) {
                        // While saving, the spinner replaces the label, and enabled = !isSaving
                        // stops a second tap from starting a parallel save.
                        if (isSaving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = onPrimary,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(Icons.Rounded.Check, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Save Setup", style = appTypography.labelMedium)
                        }
                    }
                }
            }
        }
    }
}
