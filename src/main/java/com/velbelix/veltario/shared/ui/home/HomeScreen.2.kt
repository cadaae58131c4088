package com.velbelix.veltario.shared.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.shared.theme.appTypography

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
        // Weight 1f gives the text column all width the button and spacer leave, so long text
        // wraps instead of pushing the Go button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // Zero or negative counts show the empty-day message, never a count of zero.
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
        // Keeps a 10dp gap when the text column grows to meet the button.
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
 * Card frame only; the caller's modifier decides size and placement.
 */
@Composable
private fun BentoCardContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Surface clips its content to the 24dp shape, so children need no rounding of their own.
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
