/*
 * Renders one task's weekly summary card in Compose and hands edit requests back to the caller
 * through shared state. The constructor values are fixed when the card is built and drawn when the
 * instance is invoked as a composable. The card reads timesheetData only to decide whether the
 * edit button shows. Pressing that button writes editingTask and editingDate; whatever observes
 * those two states must act on them, since this card never clears them.
 */
package com.velbelix.veltario.shared.ui.tasksheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.velbelix.veltario.shared.network.TimesheetMatrixData
import com.velbelix.veltario.shared.network.TimesheetTaskRow
import com.velbelix.veltario.shared.theme.appTypography
import com.velbelix.veltario.shared.theme.borderColor
import com.velbelix.veltario.shared.theme.onBackground
import com.velbelix.veltario.shared.theme.onSurfaceVariant
import com.velbelix.veltario.shared.ui.components.StatusBadge

/**
 * The week card of one task, with the week's totals the screen has summed for it.
 */
internal class TaskWeekCard(
    private val task: TimesheetTaskRow,
    private val taskTotalLogged: Double,
    private val taskTotalAlloc: Double,
    private val activeDate: String,
    private val timesheetData: MutableState<TimesheetMatrixData?>,
    private val editingTask: MutableState<TimesheetTaskRow?>,
    private val editingDate: MutableState<String?>,
) {

    /**
     * Calling the instance like a function draws the card. The task and totals are private vals,
     * so showing changed data needs a new instance, while the three MutableState fields are read
     * and written live.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row where the left group takes all width left after the status badge through
            // weight(1f), so the badge stays at the right edge and a long stage is ellipsized
            // instead of pushing it out.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1.0f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Project code chip with fixed colors, where a null code falls back to the
                    // label "INTERNAL".
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFE6F4EA)).padding(
                            horizontal = 8.dp, vertical = 3.dp
                        ),
                        contentAlignment = Alignment.TopStart,
                        content = {
                            Text(
                                task.project_code ?: "INTERNAL",
                                style = appTypography.labelSmall.copy(
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 10.sp
                                ),
                                color = Color(0xFF0D5C3A)
                            ) } )
                    // A null or blank stage skips both the spacer and the text, so no stray gap
                    // follows the chip.
                    if (!task.stage.isNullOrBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "\u2022  " + task.stage,
                            style = appTypography.labelSmall.copy(fontSize = 11.sp),
                            color = onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // A null status falls back to "In Progress" rather than hiding the badge.
                StatusBadge(task.status ?: "In Progress")
            }
            Spacer(Modifier.height(10.dp))
            // Unlike the stage and project name, the title has no maxLines, so a long title wraps
            // onto several lines.
            Text(
                cleanTaskTitle(task.title),
                style = appTypography.titleMedium.copy(fontWeight = FontWeight.Bold, fontSize = 15.sp),
                color = onBackground
            )
            // The project name shows only when it adds something: it is hidden when null or blank,
            // or when it equals the code already in the chip, so code "P-12" with name "P-12"
            // shows the chip alone.
            if (!task.project_name.isNullOrBlank() && task.project_name != task.project_code) {
                Spacer(Modifier.height(2.dp))
                Text(
                    task.project_name,
                    style = appTypography.bodySmall.copy(fontSize = 12.sp),
                    color = onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(12.dp))
            // The divider separates the task details from the totals row, with equal 12dp spacing
            // above and below.
            HorizontalDivider(color = borderColor.copy(alpha = 0.6f))
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both totals arrive already summed and only pass through format1dp here, so this
                // card does no arithmetic on them.
                Text(
                    "Week Total: ${format1dp(taskTotalLogged)}h logged / ${format1dp(
                        taskTotalAlloc
                    )}h alloc",
                    style = appTypography.bodySmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
                    color = Color(0xFF0D5C3A)
                )
                // Editing is only offered while the week is not locked
                if (timesheetData.value?.isWeekLocked != true) {
                    // Because the check is != true, a null timesheetData also shows the button.
                    // The click lambda is remembered with task and activeDate as keys, so it is
                    // rebuilt whenever either value it captures changes.
                    val editAction = remember(task, activeDate) {
                        {
                            // The edit target is this card's task paired with the activeDate
                            // passed in, not a date picked on the card.
                            editingTask.value = task
                            editingDate.value = activeDate
                        }
                    }
                    // The button label is forced to black whatever the theme colors are.
                    TextButton(editAction) { Text("Edit", color = Color.Black) }
                }
            }
        }
    }
}
