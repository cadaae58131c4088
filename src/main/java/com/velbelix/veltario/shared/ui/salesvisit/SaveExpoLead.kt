/*
 * Sends an expo lead built from Compose form state and writes the outcome back into that state. It
 * reads each field once and puts placeholder text in place of a blank contact name, company or
 * designation. It then sends the values to ApiClient.scanBusinessCardMobile. On success it clears
 * the contact details and photo and passes the scope and visit-list states to refreshVisits. On
 * failure it only sets an error message.
 */
package com.velbelix.veltario.shared.ui.salesvisit

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.velbelix.veltario.shared.network.ApiClient
import com.velbelix.veltario.shared.network.SalesVisit

import kotlinx.coroutines.CoroutineScope

// ──────────────────────────────────────────────────────────────────────────────
// EXPO LEAD SUBMISSION
// ──────────────────────────────────────────────────────────────────────────────
internal suspend fun saveExpoLead(
    expoContactName: MutableState<String>,
    expoCompanyName: MutableState<String>,
    expoMobileNumber: MutableState<String>,
    expoEmailAddress: MutableState<String>,
    selectedDivision: MutableState<ExpoDivision>,
    expoDesignation: MutableState<String>,
    selectedExpoName: MutableState<String>,
    expoNotesText: MutableState<String>,
    expoSelectedIntent: MutableState<String>,
    expoCapturedPhotoBase64: MutableState<String?>,
    expoIsSubmitting: MutableState<Boolean>,
    expoStatusMessage: MutableState<String>,
    expoIsStatusError: MutableState<Boolean>,
    expoCapturedPhotoBitmap: MutableState<ImageBitmap?>,
    scope: CoroutineScope,
    isLoadingVisits: MutableState<Boolean>,
    visitsError: MutableState<String>,
    visitsList: MutableState<List<SalesVisit>>
) {
    // Collect the form values, falling back to defaults for blank fields
    val effectiveName = expoContactName.value.ifBlank { "Booth Visitor" }
    val effectiveCompany = expoCompanyName.value.ifBlank { "Prospective Enterprise" }
    // Phone and email have no fallback, so an empty string is sent when either field is blank.
    val effectivePhone = expoMobileNumber.value
    val effectiveEmail = expoEmailAddress.value
    val effectiveDivisionCode = selectedDivision.value.code
    val effectiveDesignation = expoDesignation.value.ifBlank { "Facility Lead" }
    val effectiveExpoName = selectedExpoName.value
    val effectiveRemarks = expoNotesText.value
    val effectiveIntent = expoSelectedIntent.value
    // This is null when no photo was captured and is passed on as it is.
    val effectiveBase64Compressed = expoCapturedPhotoBase64.value

    // API SUBMISSION
    val result = ApiClient.scanBusinessCardMobile(
        effectiveName,
        effectiveCompany,
        effectivePhone,
        effectiveEmail,
        effectiveDivisionCode,
        effectiveDesignation,
        effectiveExpoName,
        effectiveRemarks,
        effectiveIntent,
        effectiveBase64Compressed
    )

    // The flag is cleared before the result is checked, so it resets on both success and failure;
    // this function never sets it to true.
    expoIsSubmitting.value = false

    if (result.success) {
        expoStatusMessage.value = "Lead saved successfully!"
        expoIsStatusError.value = false

        // AUTO-CLEAR FORM ON SUCCESSFUL SUBMISSION
        expoContactName.value = ""
        expoCompanyName.value = ""
        expoMobileNumber.value = ""
        expoEmailAddress.value = ""
        // Division, designation, expo name and intent are not cleared, so the next lead starts
        // with the same choices.
        expoNotesText.value = ""
        expoCapturedPhotoBitmap.value = null
        // The bitmap and its Base64 form are cleared together, so the next submission sends no
        // photo unless a new one is captured.
        expoCapturedPhotoBase64.value = null

        // REFRESH VISITS LIST TO INCLUDE THE NEW LOG
        refreshVisits(scope, isLoadingVisits, visitsError, visitsList)
    } else {
        // When the result has no error text, the generic message is shown instead.
        expoStatusMessage.value = result.error ?: "Error saving lead"
        expoIsStatusError.value = true
    }
}
