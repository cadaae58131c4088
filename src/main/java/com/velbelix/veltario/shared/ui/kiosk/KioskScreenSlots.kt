/*
 * Holds ready-made composable lambdas for a kiosk screen: an admin lock icon, a PIN field
 * placeholder, Cancel and Unlock button labels, a close icon and four menu rows. Each value is
 * created once, when the object is initialized, so reading a slot returns the same lambda instance
 * every time. The four menu rows share one layout: a row with 14dp padding, a 40dp circular badge
 * holding an icon, a 12dp gap, then a bold title above a smaller description. No lambda takes
 * parameters or holds state, so clicks and other behavior belong to whatever composable receives
 * the slot.
 */
package com.velbelix.veltario.shared.ui.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.errorContainer
import com.velbelix.veltario.shared.theme.onErrorContainer
import com.velbelix.veltario.shared.theme.onSurface
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.theme.primaryContainer
import com.velbelix.veltario.shared.theme.secondary
import com.velbelix.veltario.shared.theme.secondaryContainer

object KioskScreenSlots {
    @JvmField
    val adminSettingsIcon: @Composable() (() -> Unit) = @Composable() {
        // The tint is fixed to white rather than taken from the theme, so the lock looks the same
        // over any background. "Admin Settings" serves as its accessibility description.
        Icon(Icons.Rounded.Lock, "Admin Settings", modifier = Modifier.size(20.dp), tint = Color.White)
    }
    @JvmField
    val pinPlaceholder: @Composable() (() -> Unit) = @Composable() {
        // The sample PIN appears only as hint text in the field; nothing here checks the value
        // that is typed.
        Text(text = "Enter PIN (e.g. 1234)")
    }
    @JvmField
    val cancelButtonContent: @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(text = "Cancel")
    }
    @JvmField
    val unlockButtonContent: @Composable() (RowScope.() -> Unit) = @Composable() {
        Text(text = "Unlock")
    }
    @JvmField
    val closeIcon: @Composable() (() -> Unit) = @Composable() {
        // The tint comes from the onSurfaceVariant theme value imported above, not from a fixed
        // color.
        Icon(Icons.Rounded.Close, "Close", tint = onSurfaceVariant)
    }
    @JvmField
    val registerFaceItem: @Composable() (() -> Unit) = @Composable() {
        // The padding is set on the Row, so the 14dp inset surrounds both the badge and the text
        // column as one group.
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(primaryContainer),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.Face, null, tint = primary) }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "Register Employee Face",
                    color = onSurface,
                    style = appTypography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Enroll new employee face embedding",
                    color = onSurfaceVariant,
                    style = appTypography.bodySmall
                )
            }
        }
    }
    @JvmField
    val kioskSetupItem: @Composable() (() -> Unit) = @Composable() {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(secondaryContainer),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.Settings, null, tint = secondary) }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "Kiosk & Office Setup",
                    color = onSurface,
                    style = appTypography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Change branch location, device name & PIN",
                    color = onSurfaceVariant,
                    style = appTypography.bodySmall
                )
            }
        }
    }
    @JvmField
    val syncFacesItem: @Composable() (() -> Unit) = @Composable() {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(primaryContainer.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.Sync, null, tint = primary) }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "Sync Faces from Server",
                    color = onSurface,
                    style = appTypography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Download latest registered faces across all devices",
                    color = onSurfaceVariant,
                    style = appTypography.bodySmall
                )
            }
        }
    }
    @JvmField
    val switchToPersonalAppItem: @Composable() (() -> Unit) = @Composable() {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(errorContainer),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.PhoneAndroid, null, tint = onErrorContainer) }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "Switch to Personal App",
                    color = onSurface,
                    style = appTypography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Return to individual employee login mode",
                    color = onSurfaceVariant,
                    style = appTypography.bodySmall
                )
            }
        }
    }
}
