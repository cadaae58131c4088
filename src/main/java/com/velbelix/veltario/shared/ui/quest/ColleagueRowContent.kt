/*
 * Renders one colleague entry as a row: a small filled circle showing the first letter of the
 * name, beside a column with the bold name over the position. Being private, the function is
 * callable only from this file.
 */
package com.velbelix.veltario.shared.ui.quest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.shared.network.ColleagueItem
import com.velbelix.veltario.shared.theme.TextPrimary
import com.velbelix.veltario.shared.theme.TextSecondary
import com.velbelix.veltario.shared.theme.brandDeepForest

// Colleague row in the quest screen: initial badge, name and position.
@Composable
private fun ColleagueRowContent(item: ColleagueItem) {
    // 10dp of padding on every side and an 8dp gap separate the badge from the text, and vertical
    // centering keeps the badge level with the middle of the two text lines.
    Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 28dp circle in brandDeepForest, with the letter centered inside it.
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(brandDeepForest, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only the first character is shown, uppercased, so a name such as "anna" gives "A",
            // and an empty name leaves the circle blank.
            Text(
                text = item.name.take(1).uppercase(),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column {
            Text(text = item.name, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // A null position falls back to the fixed label "VeltaRio", so the second line is never
            // blank.
            Text(text = item.position ?: "VeltaRio", color = TextSecondary, fontSize = 10.sp)
        }
    }
}
