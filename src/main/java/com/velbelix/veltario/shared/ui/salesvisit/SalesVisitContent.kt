/*
 * Renders the inner body of a sales visit card as one vertical column built entirely from the
 * given SalesVisit and flags, with no state of its own. A header shows a first/repeat badge, the
 * reference and a status pill whose colors the caller supplies. An accent panel follows, switching
 * on isEnq between enquiry details and a fixed field-visit strip. Client and contact lines, an
 * optional purpose and outcome, and a footer with location, a GPS marker, the date and the
 * salesperson come after it, each falling back through Elvis chains when fields are null.
 */
package com.velbelix.veltario.shared.ui.salesvisit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velbelix.veltario.shared.network.SalesVisit
import com.velbelix.veltario.shared.theme.appTypography

// ── Card Content Inner Contents ─────────────────────────────────────────────
@Composable
internal fun SalesVisitContent(
    isEnq: Boolean,
    visit: SalesVisit,
    statusBg: Color,
    isFirst: Boolean,
    status: String,
    statusFg: Color
) {
    // The 9dp spacing is placed only between children that are actually emitted, so skipped
    // sections such as a missing purpose or outcome leave no extra gap.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // Top Header Row: Ref No, Category, & Status
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Badge and reference are grouped so the outer SpaceBetween pushes only the status
            // pill to the right edge; the reference falls back to "SV-" plus the id, e.g. id 42
            // gives "SV-42", or "SV-NEW" when both are null.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Category
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(if (isFirst) 0xFFD1FAE5 else 0xFFFEF3C7),
                    border = BorderStroke(1.dp, Color(if (isFirst) 0xFF6EE7B7 else 0xFFFDE68A))
                ) {
                    // isFirst picks both the label and the palette; the two Text calls share all
                    // styling and differ only in text and color.
                    if (isFirst) Text("FIRST", color = Color(0xFF064E4B), fontSize = 8.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp))
                    else Text("REPEAT", color = Color(0xFF92400E), fontSize = 8.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp))
                }

                // Ref No
                Text(
                    text = visit.ref_no ?: "SV-${visit.id ?: "NEW"}",
                    color = Color(0xFF0F172A),
                    style = appTypography.labelSmall.copy(fontSize = 11.sp),
                    fontWeight = FontWeight.Black
                )
            }
            // Status
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = statusBg
            ) {
                // Every underscore becomes a space, e.g. "IN_PROGRESS" shows as "IN PROGRESS";
                // letter case is kept as passed in.
                Text(
                    text = status.replace("_", " "),
                    color = statusFg,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                )
            }
        }

        // ── VISUAL ACCENT PANEL ──
        if (isEnq) {
            // Each line inside this panel hides itself when its field is null or blank, so the
            // panel can end up holding only its header.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFF0FDF4),
                border = BorderStroke(1.dp, Color(0xFFDCFCE7))
            ) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // The icon has a null content description and is decorative, since the
                        // header text beside it carries the meaning.
                        Icon(Icons.Filled.Assignment, null, tint = Color(0xFF0E7490), modifier = Modifier.size(12.dp))
                        Text("CLIENT ENQUIRY", color = Color(0xFF0E7490), fontSize = 10.sp, fontWeight = FontWeight.Black)
                    }

                    // Limited to two lines; no overflow is given, so the Text default of clipping
                    // applies rather than an ellipsis.
                    if (!visit.customer_enquiry.isNullOrBlank()) {
                        Text("Enquiry: ${visit.customer_enquiry}", color = Color(0xFF1A2B36), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                    }
                    
                    // The row is emitted only when at least one of the two fields has text, so an
                    // empty row never takes a spacing slot.
                    if (!visit.department.isNullOrBlank() || !visit.lead_type.isNullOrBlank()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (!visit.department.isNullOrBlank()) {
                                Text("Dept: ${visit.department}", color = Color(0xFF5A6770), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                            }
                            if (!visit.lead_type.isNullOrBlank()) {
                                // The bullet prefix is part of this text, so when department is
                                // absent the row starts with "• Assign:".
                                Text("• Assign: ${visit.lead_type}", color = Color(0xFF0E7490), fontSize = 9.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }
        } else {
            // Visual Accent Panel
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFEFF6FF),
                border = BorderStroke(1.dp, Color(0xFFDBEAFE))
            ) {
                // The fixed 48dp height gives the fillMaxHeight boxes and the 1dp separator a
                // definite height to fill.
                Row(
                    modifier = Modifier.height(48.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // Photo column
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Content is centered in its box, and clipToBounds on the box cuts off
                        // anything that exceeds it.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "🐟",
                                fontSize = 15.sp
                            )
                            Text("Visual", color = Color(0xFF2B545C), fontSize = 8.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    // Separator between the two columns
                    Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Color(0xFFB8F3FF)))
                    // After the 1dp separator the two boxes share the remaining width 1 : 1.5,
                    // e.g. a 251dp row leaves 250dp, split into 100dp and 150dp.
                    Box(
                        modifier = Modifier.weight(1.5f).fillMaxHeight().clipToBounds(),
                        contentAlignment = Alignment.Center
                    ) {
                        // A single line with an ellipsis keeps the label inside the fixed-height
                        // strip when the column is narrow.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(
                                text = "Field Visit",
                                color = Color(0xFF064E4B),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }

        // ── CLIENT CONTACT & CASE INFO ──
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Elvis only skips null, so an empty client_name shows an empty line instead of
            // falling through to company_name or the default label.
            Text(
                text = visit.client_name ?: visit.company_name ?: "Direct Prospect Enterprise",
                color = Color(0xFF0F172A),
                style = appTypography.titleMedium.copy(fontSize = 14.sp),
                fontWeight = FontWeight.Black
            )

            // Contact name and phone number
            val contactName = visit.contact_person_name ?: visit.contact_name
            // contactName prefers contact_person_name over contact_name, falling back only when it
            // is null.
            val contactMobile = visit.contact_number
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank but non-null contact_person_name hides the name here even when
                // contact_name has text, because the fallback above already chose the blank value.
                if (!contactName.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Filled.Person, null, tint = Color(0xFF64748B), modifier = Modifier.size(13.dp))
                        Text(contactName, color = Color(0xFF334155), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The bullet and the number appear together only when a number exists; without a
                // name the bullet leads the row.
                if (!contactMobile.isNullOrBlank()) {
                    Text("•", color = Color(0xFF94A3B8), fontSize = 10.sp)
                    Text(contactMobile, color = Color(0xFF64748B), fontSize = 11.sp, fontWeight = FontWeight.Normal)
                }
            }
        }

        // isNotBlank is called without a null check, so purpose is non-nullable here;
        // whitespace-only text is hidden.
        if (visit.purpose.isNotBlank()) {
            Text(
                text = visit.purpose,
                color = Color(0xFF475569),
                style = appTypography.bodySmall.copy(fontSize = 11.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Dynamic Result / Outcome recap
        if (!visit.outcome.isNullOrBlank()) {
            // The outcome box is added only for non-blank outcomes, so visits without a result
            // keep the card shorter.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFECFDF5),
                border = BorderStroke(1.dp, Color(0xFFA7F3D0))
            ) {
                Column(modifier = Modifier.padding(9.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        Icon(Icons.Filled.FactCheck, null, tint = Color(0xFF78350F), modifier = Modifier.size(11.dp))
                        Text("VISIT OUTCOME RESULT", color = Color(0xFF78350F), fontSize = 8.5.sp, fontWeight = FontWeight.Black)
                    }
                    // The branch above has already checked outcome, so the empty fallback only
                    // satisfies the nullable type; the text is cut to one line with an ellipsis.
                    Text(
                        text = visit.outcome ?: "",
                        color = Color(0xFF1C1005),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // Separates the body from the footer and is drawn for every visit regardless of which
        // sections appear.
        HorizontalDivider(color = Color(0xFFF1F5F9))

        // Footer Row: Address & Date
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // GPS counts as present if location_lat is neither null nor exactly "0", or if
                // latitude is non-null and not 0.0; e.g. location_lat "0.0" counts, while
                // location_lat null with latitude 0.0 does not.
                val hasGPS = !(visit.location_lat == null || visit.location_lat == "0") || (visit.latitude != null && visit.latitude != 0.0)
                Icon(
                    Icons.Filled.LocationOn,
                    contentDescription = null,
                    tint = if (hasGPS) Color(0xFF0D9488) else Color(0xFF94A3B8),
                    modifier = Modifier.size(13.dp)
                )
                // Falls back from location to address to "Client Site"; the 160dp cap and
                // single-line ellipsis keep a long address from pushing the date column off the
                // row.
                Text(
                    text = visit.location ?: visit.address ?: "Client Site",
                    color = Color(0xFF334155),
                    style = appTypography.labelSmall.copy(fontSize = 10.sp),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 160.dp)
                )
                // The same hasGPS flag drives both the icon tint above and this tag, so the two
                // always agree.
                if (hasGPS) {
                    Text("📍 GPS", color = Color(0xFF0D9488), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }

            // End alignment keeps date and salesperson flush to the right edge, opposite the
            // location group.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // visit_date is preferred, then created_at, then the literal "Today".
                val displayDate = visit.visit_date ?: visit.created_at ?: "Today"
                Text(
                    text = displayDate.take(10), // first 10 characters (date part)
                    color = Color(0xFF64748B),
                    style = appTypography.labelSmall.copy(fontSize = 10.sp),
                    fontWeight = FontWeight.Bold
                )
                // Shows "Direct Rep" only when sales_person_name is null; an empty name renders as
                // blank.
                Text(
                    text = visit.sales_person_name ?: "Direct Rep",
                    color = Color(0xFF94A3B8),
                    style = appTypography.bodySmall.copy(fontSize = 9.sp)
                )
            }
        }
    }
}
