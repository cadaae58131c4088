package com.velbelix.veltario.shared.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.shared.theme.StatusBlockedBg
import com.velbelix.veltario.shared.theme.StatusBlockedText
import com.velbelix.veltario.shared.theme.StatusCompletedBg
import com.velbelix.veltario.shared.theme.StatusCompletedText
import com.velbelix.veltario.shared.theme.StatusInProgressBg
import com.velbelix.veltario.shared.theme.StatusInProgressText
import com.velbelix.veltario.shared.theme.StatusOnHoldBg
import com.velbelix.veltario.shared.theme.StatusOnHoldText
import com.velbelix.veltario.shared.theme.StatusUnderReviewBg
import com.velbelix.veltario.shared.theme.StatusUnderReviewText
import com.velbelix.veltario.shared.theme.appTypography

/** A task status as a small pill in its Status* colours; any other status uses the In Progress pair. */
@Composable
fun StatusBadge(status: String) {
    val (bg, fg) = when (status.lowercase()) {
        "under review" -> StatusUnderReviewBg to StatusUnderReviewText
        "completed" -> StatusCompletedBg to StatusCompletedText
        "blocked" -> StatusBlockedBg to StatusBlockedText
        "on hold" -> StatusOnHoldBg to StatusOnHoldText
        else -> StatusInProgressBg to StatusInProgressText
    }
    Text(
        status,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        style = appTypography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold),
        color = fg
    )
}
