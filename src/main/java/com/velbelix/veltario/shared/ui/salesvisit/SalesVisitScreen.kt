package com.velbelix.veltario.shared.ui.salesvisit

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velbelix.veltario.shared.camera.CameraCaptureBridge
import com.velbelix.veltario.shared.camera.CapturedPhotoResult
import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.DynamicPointerDto
import com.velbelix.veltario.shared.network.SalesVisit
import com.velbelix.veltario.shared.network.VisitFormMetaResponse
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads field visits and expo leads into [visitsList]. */
internal fun refreshVisits(
    scope: CoroutineScope,
    isLoadingVisits: MutableState<Boolean>,
    visitsError: MutableState<String>,
    visitsList: MutableState<List<SalesVisit>>
) {
    scope.launch {
        isLoadingVisits.value = true
        try {
            visitsList.value = ApiClient.getSalesVisits() + ApiClient.getSalesExpoLeads()
            visitsError.value = ""
        } catch (e: Exception) {
            visitsError.value = e.message ?: "Could not load visits"
        }
        isLoadingVisits.value = false
    }
}

@Composable
private fun Field(label: String, state: MutableState<String>) {
    OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun VisitCard(visit: SalesVisit) {
    val status = visit.status ?: "COMPLETED"
    Surface(color = Color.White, modifier = Modifier.fillMaxWidth()) {
        SalesVisitContent(
            isEnq = visit.enquiry_id != null, visit = visit,
            statusBg = if (status == "COMPLETED") Color(0xFFD1FAE5) else Color(0xFFFEF3C7),
            isFirst = visit.meeting_type != "FOLLOW_UP", status = status,
            statusFg = if (status == "COMPLETED") Color(0xFF065F46) else Color(0xFF92400E)
        )
    }
}

/** The sales-visit page: the field visits register and the expo card scanner. */
@Composable
fun SalesVisitScreen() {
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf(MainVisitMode.FIELD_VISITS) }
    val isLoadingVisits = remember { mutableStateOf(false) }
    val visitsError = remember { mutableStateOf("") }
    val visitsList = remember { mutableStateOf<List<SalesVisit>>(emptyList()) }
    LaunchedEffect(Unit) { refreshVisits(scope, isLoadingVisits, visitsError, visitsList) }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MainVisitMode.entries.forEach { m ->
                FilterChip(selected = mode.value == m, onClick = { mode.value = m }, label = { Text(m.title) })
            }
        }
        Text(mode.value.subtitle)
        if (mode.value == MainVisitMode.FIELD_VISITS) FieldVisits(scope, isLoadingVisits, visitsError, visitsList)
        else ExpoScanner(scope, isLoadingVisits, visitsError, visitsList)
        if (visitsError.value.isNotEmpty()) Text(visitsError.value, color = Color(0xFFDC2626))
        val expo = mode.value == MainVisitMode.EXPO_SCANNER
        Text(if (expo) "Expo Leads" else "Visits", fontWeight = FontWeight.Bold)
        visitsList.value.filter { (it.source == "expo") == expo }.forEach { VisitCard(it) }
    }
}

@Composable
private fun FieldVisits(
    scope: CoroutineScope,
    isLoadingVisits: MutableState<Boolean>,
    visitsError: MutableState<String>,
    visitsList: MutableState<List<SalesVisit>>
) {
    val meta = remember { mutableStateOf(VisitFormMetaResponse()) }
    val clientId = remember { mutableStateOf<Int?>(null) }
    val newCompany = remember { mutableStateOf("") }
    val enquiryId = remember { mutableStateOf<Int?>(null) }
    val staffId = remember { mutableStateOf<Int?>(null) }
    val contactName = remember { mutableStateOf("") }
    val visitDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val purpose = remember { mutableStateOf("") }
    val outcome = remember { mutableStateOf("") }
    val followUp = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("COMPLETED") }
    val location = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val activeCategory = remember { mutableStateOf("GENERAL") }
    val pointers = remember { mutableStateOf<List<DynamicPointerDto>>(emptyList()) }
    LaunchedEffect(Unit) { meta.value = ApiClient.getVisitFormMeta() }
    LaunchedEffect(activeCategory.value) {
        pointers.value = ApiClient.getSalesPointers(division = activeCategory.value).sortedWith(SalesVisitSortOrderComparator())
    }

    Text("Sales Pointers", fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("GENERAL", "CLEANTECH", "PHARMA").forEach { code ->
            FilterChip(selected = activeCategory.value == code, onClick = SetActiveCategory(code, activeCategory), label = { Text(code) })
        }
    }
    pointers.value.forEach { Text("• ${it.pointer_text}") }

    Text("Log Visit", fontWeight = FontWeight.Bold)
    Text("Client")
    meta.value.clients.forEach { c ->
        FilterChip(selected = clientId.value == c.id, onClick = { clientId.value = c.id; newCompany.value = "" }, label = { Text(c.company_name) })
    }
    OutlinedTextField(
        value = newCompany.value, onValueChange = { newCompany.value = it; clientId.value = null },
        label = { Text("Or new company") }, modifier = Modifier.fillMaxWidth()
    )
    meta.value.enquiries.filter { clientId.value == null || it.client_id == clientId.value }.forEach { e ->
        FilterChip(selected = enquiryId.value == e.id, onClick = { enquiryId.value = e.id }, label = { Text(e.title) })
    }
    meta.value.staff.forEach { s ->
        FilterChip(selected = staffId.value == s.id, onClick = { staffId.value = s.id }, label = { Text(s.name) })
    }
    Field("Contact name", contactName)
    Field("Visit date", visitDate)
    Field("Purpose", purpose)
    Field("Outcome", outcome)
    Field("Follow-up date", followUp)
    Field("Status", status)
    Field("Location", location)
    if (message.value.isNotEmpty()) Text(message.value)
    Button(onClick = {
        scope.launch {
            val res = ApiClient.logSalesVisit(
                engagementType = if (enquiryId.value != null) "ENQUIRY_LINKED" else "GENERAL",
                enquiryId = enquiryId.value, clientId = clientId.value,
                clientName = newCompany.value.ifBlank { null }, salesPersonId = staffId.value,
                contactName = contactName.value.ifBlank { null }, visitDate = visitDate.value,
                location = location.value.ifBlank { null }, purpose = purpose.value,
                outcome = outcome.value.ifBlank { null }, nextFollowupDate = followUp.value.ifBlank { null },
                status = status.value
            )
            message.value = if (res.success) "Visit logged" else res.error ?: "Failed to log visit"
            if (res.success) {
                purpose.value = ""; outcome.value = ""
                refreshVisits(scope, isLoadingVisits, visitsError, visitsList)
            }
        }
    }) { Text("Save Visit") }
}

@Composable
private fun ExpoScanner(
    scope: CoroutineScope,
    isLoadingVisits: MutableState<Boolean>,
    visitsError: MutableState<String>,
    visitsList: MutableState<List<SalesVisit>>
) {
    val captureMode = remember { mutableStateOf(CaptureMode.CARD_SCAN) }
    val name = remember { mutableStateOf("") }
    val company = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val division = remember { mutableStateOf(ExpoDivision.CLEANTECH) }
    val designation = remember { mutableStateOf("") }
    val expoName = remember { mutableStateOf("Expo") }
    val notes = remember { mutableStateOf("") }
    val intent = remember { mutableStateOf("HOT") }
    val photoBase64 = remember { mutableStateOf<String?>(null) }
    val photo = remember { mutableStateOf<ImageBitmap?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val isStatusError = remember { mutableStateOf(false) }
    val onCaptured: (CapturedPhotoResult) -> Unit = { captured ->
        photoBase64.value = captured.base64
        photo.value = captured.imageBitmap
        captured.extractedContactName?.let { name.value = it }
        captured.extractedCompany?.let { company.value = it }
        captured.extractedDesignation?.let { designation.value = it }
        captured.extractedPhone?.let { mobile.value = it }
        captured.extractedEmail?.let { email.value = it }
        ExpoDivision.entries.firstOrNull { it.code == captured.extractedDivision }?.let { division.value = it }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CaptureMode.entries.forEach { m ->
            FilterChip(selected = captureMode.value == m, onClick = { captureMode.value = m }, label = { Text(m.title) })
        }
    }
    if (captureMode.value == CaptureMode.CARD_SCAN) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { CameraCaptureBridge.launchCamera(onCaptured) }) { Text("Camera") }
            OutlinedButton(onClick = { CameraCaptureBridge.launchGallery(onCaptured) }) { Text("Gallery") }
        }
        photo.value?.let { Image(it, contentDescription = "Card", modifier = Modifier.height(120.dp)) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ExpoDivision.entries.forEach { d ->
            FilterChip(selected = division.value == d, onClick = { division.value = d }, label = { Text(d.title) })
        }
    }
    Field("Contact name", name)
    Field("Company", company)
    Field("Designation", designation)
    Field("Mobile", mobile)
    Field("Email", email)
    Field("Expo name", expoName)
    Field("Notes", notes)
    Field("Intent", intent)
    if (statusMessage.value.isNotEmpty()) Text(statusMessage.value, color = if (isStatusError.value) Color(0xFFDC2626) else Color(0xFF065F46))
    Button(enabled = !isSubmitting.value, onClick = {
        isSubmitting.value = true
        scope.launch {
            saveExpoLead(
                name, company, mobile, email, division, designation, expoName, notes, intent, photoBase64,
                isSubmitting, statusMessage, isStatusError, photo, scope, isLoadingVisits, visitsError, visitsList
            )
        }
    }) { Text("Save Lead") }
}
