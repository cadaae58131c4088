/*
 * Holds the sheet's fixed visual pieces as composable lambdas inside one object, so each lambda is
 * created once and the same instance can be passed wherever slot content is expected. None of them
 * takes parameters or holds state. The drag handle is the only one that composes another of them:
 * its Surface clips the bare 38×4dp Box to a circle shape and supplies the grey fill, and the top
 * and bottom padding sits outside that fill.
 */
package com.velbelix.veltario.shared.ui.assistant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.shared.theme.AppTypography

// Shared composable content used by the ambient sheet
internal object SophiaSheetSlots {

    // Inner bar of the sheet's drag handle
    val handleBar: @Composable () -> Unit = {
        Box(Modifier.size(width = 38.dp, height = 4.dp))
    }

    // Pill-shaped drag handle at the top of the sheet
    val dragHandle: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
            shape = CircleShape,
            color = Color(0xFFD1D5DB),
            content = handleBar,
        )
    }

    /**
     * Sized at 18dp, two smaller than the 20dp send and input-mode icons; its "Close" description
     * is what accessibility services read out.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Close",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF475569),
        )
    }

    /**
     * The explicit 13sp pins the placeholder size even if bodySmall's size is later changed in the
     * theme.
     */
    val inputPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Ask Sophia anything...",
            color = Color(0xFF94A3B8),
            style = AppTypography.bodySmall.copy(fontSize = 13.sp),
        )
    }

    /**
     * This is the only icon here tinted white, so the background behind it comes from wherever it
     * is placed.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ArrowUpward,
            contentDescription = "Send",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

    /**
     * The voice and keyboard icons share size and tint, so swapping one for the other leaves the
     * layout unchanged. Only the glyph and the spoken description differ between them.
     */
    val voiceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Mic,
            contentDescription = "Switch to Voice",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF64748B),
        )
    }

    val keyboardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Keyboard,
            contentDescription = "Switch to Keyboard",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF64748B),
        )
    }

    val timesheetLoggedLabel: @Composable () -> Unit = {
        Text(
            text = "\u2713 Logged into Timesheet",
            modifier = Modifier.padding(vertical = 8.dp),
            color = Color(0xFF065F46),
            textAlign = TextAlign.Center,
            style = AppTypography.labelSmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
        )
    }
}
