/*
 * Draws one task card for a single day in a timesheet sheet. The header shows a project code
 * badge, an optional stage and a status badge, followed by the cleaned task title and an optional
 * project name. The lower part shows the day's allocated and logged hours and an optional reason.
 * When the card is not locked, a Log button writes the task and the active date into two
 * MutableStates owned by the caller; this is the card's only output, and it keeps no state of its
 * own.
 */
package com.velbelix.veltario.shared.ui.tasksheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.format1dp
import com.velbelix.veltario.shared.network.TimesheetDayEntry
import com.velbelix.veltario.shared.network.TimesheetTaskRow
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.borderColor
import com.velbelix.veltario.shared.theme.onBackground
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.theme.primary
import com.velbelix.veltario.shared.theme.warning
import com.velbelix.veltario.shared.ui.components.StatusBadge

/**
 * Display values come only from task and dayEntry. The card writes editingTask and editingDate but
 * never reads them, so the caller decides what an edit means by observing them.
 */
@Composable
fun TaskRowContent(
    task: TimesheetTaskRow,
    isLocked: Boolean,
    activeDate: String,
    dayEntry: TimesheetDayEntry,
    editingTask: MutableState<TimesheetTaskRow?>,
    editingDate: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Top: Project badge + Status
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Giving this group weight(1f) lets it take only the width left after the status badge
            // is measured. A long stage ellipsizes instead of pushing the badge off the row.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFE6F4EA))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    // A null project_code shows the fallback label "INTERNAL".
                    Text(
                        text = task.project_code ?: "INTERNAL",
                        style = appTypography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
                        color = Color(0xFF0D5C3A),
                    )
                }
                // The stage is skipped when it is null, empty or whitespace. Its spacer sits
                // inside the same branch, so no stray gap is left after the badge.
                if (!task.stage.isNullOrBlank()) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "•  ${task.stage}",
                        style = appTypography.labelSmall.copy(fontSize = 11.sp),
                        color = onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // A null status falls back to "In Progress".
            StatusBadge(task.status ?: "In Progress")
        }

        Spacer(Modifier.height(10.dp))

        // Task Title
        Text(
            text = cleanTaskTitle(task.title),
            style = appTypography.titleMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
            color = onBackground,
        )

        // The project name appears only when present and different from the code. For example,
        // code "ABC" with name "ABC" shows only the badge, so the same text is not repeated.
        if (!task.project_name.isNullOrBlank() && task.project_name != task.project_code) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = task.project_name,
                style = appTypography.bodySmall.copy(fontSize = 12.sp),
                color = onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(Modifier.height(12.dp))
        // Drawing the border color at 60% alpha keeps the divider lighter than the card's other
        // borders.
        HorizontalDivider(color = borderColor.copy(alpha = 0.6f))
        Spacer(Modifier.height(12.dp))

        // Bottom: Time info + Log button
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight here keeps the hours column filling the remaining width, so the Log button
            // stays at the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Allocated: ${format1dp(dayEntry.allocated)}h",
                        style = appTypography.bodySmall.copy(fontSize = 12.sp),
                        color = onSurfaceVariant,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Logged hours turn to the warning color only when they exceed a positive
                    // allocation. For example, allocated 4.0 and logged 5.5 shows warning, while
                    // allocated 0 and logged 2 stays primary, so work with no allocation is not
                    // flagged as over.
                    Text(
                        "Logged: ${format1dp(dayEntry.logged)}h",
                        style = appTypography.bodySmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
                        color = if (dayEntry.logged > dayEntry.allocated && dayEntry.allocated > 0) warning else primary,
                    )
                }
                // Reason label, if any
                if (!dayEntry.reason.isNullOrBlank()) {
                    // The reason is drawn in the warning color and cut to one line. A blank reason
                    // adds neither text nor spacing.
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Reason: ${dayEntry.reason}",
                        style = appTypography.bodySmall.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                        color = warning,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // A locked card leaves out the button entirely, so it offers no way to start an edit.
            if (!isLocked) {
                // The click lambda is remembered, keyed on task and activeDate. The same instance
                // is reused across recompositions until either key changes, and a new lambda then
                // captures the current values.
                Button(
                    onClick = remember(task, activeDate) {
                        {
                            // One click sets both states together, so an observer can pair the
                            // task with the date it was logged from.
                            editingTask.value = task
                            editingDate.value = activeDate
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primary,
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                ) {
                    // The icon has a null contentDescription because the "Log" text beside it
                    // already labels the button.
                    Icon(
                        Icons.Rounded.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        "Log",
                        style = appTypography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 11.sp),
                    )
                }
            }
        }
    }
}
