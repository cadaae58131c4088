package com.velbelix.veltario.shared.network

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every call below catches exceptions and returns a failure value instead, so callers never see a
 * thrown exception, only a failed result.
 */
object ApiClient {
    /**
     * Read by the approval call; while it is null, approvals fail without any request being sent.
     */
    private var currentUser: UserInfo? = null

    var isClockedInSession: Boolean = false

    suspend fun actionTimesheetApproval(
        id: Int,
        action: String,
        remarks: String?,
        ackBelow80: Boolean
    ): GenericApiResponse {
        return try {
            // The approver id is that of the logged-in user
            val approverId = currentUser?.id
                ?: return GenericApiResponse(false, message = "No logged-in user")
            // Reached only with a user present, because the elvis above returns from the function
            // first.
            executeWithFallback {
                httpClient.post("$baseUrl/timesheet/approval") {
                    contentType(ContentType.Application.Json)
                    setBody(buildJsonObject {
                        put("action", action)
                        put("id", id)
                        put("approverId", approverId)
                        // A null remarks value is sent as an explicit JSON null, not left out of
                        // the body.
                        put("remarks", remarks)
                        put("ackBelow80", ackBelow80)
                    })
                }.body<GenericApiResponse>()
            }
        } catch (e: Exception) {
            GenericApiResponse(false, message = e.message)
        }
    }

    /**
     * Returns null both when the server sends a null body and when the request fails, so callers
     * cannot tell the two apart.
     */
    suspend fun getTimesheetSubmissionDetails(submissionId: Int): TimesheetSubmissionDetailsData? {
        return try {
            executeWithFallback {
                httpClient.get("$baseUrl/timesheet/submissions/$submissionId")
                    .body<TimesheetSubmissionDetailsData?>()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A failed request also yields an empty list, the same as having no visits.
     */
    suspend fun getSalesVisits(): List<SalesVisit> {
        return try {
            executeWithFallback {
                httpClient.get("$baseUrl/sales/visits").body<List<SalesVisit>>()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getSalesExpoLeads(): List<SalesVisit> {
        return try {
            executeWithFallback {
                httpClient.get("$baseUrl/sales/expo-leads").body<List<SalesVisit>>()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getVisitFormMeta(): VisitFormMetaResponse {
        return try {
            executeWithFallback {
                httpClient.get("$baseUrl/sales/visit-form-meta").body<VisitFormMetaResponse>()
            }
        } catch (e: Exception) {
            // The message can be null when the exception carried none.
            VisitFormMetaResponse(false, message = e.message)
        }
    }

    suspend fun logSalesVisit(
        meetingType: String = "NEW_MEETING",
        engagementType: String = "ENQUIRY_LINKED",
        enquiryId: Int? = null,
        clientId: Int? = null,
        clientName: String? = null,
        salesPersonId: Int? = null,
        contactName: String? = null,
        contactNumber: String? = null,
        visitDate: String,
        location: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        purpose: String,
        outcome: String? = null,
        nextFollowupDate: String? = null,
        status: String = "COMPLETED",
        proofBase64: String? = null
    ): SalesVisitAddResponse {
        return try {
            executeWithFallback {
                httpClient.post("$baseUrl/sales/visits") {
                    contentType(ContentType.Application.Json)
                    // Null arguments are written as JSON nulls, so the body always holds all 17
                    // keys.
                    setBody(buildJsonObject {
                        put("meetingType", meetingType)
                        put("engagementType", engagementType)
                        put("enquiryId", enquiryId)
                        put("clientId", clientId)
                        put("clientName", clientName)
                        put("salesPersonId", salesPersonId)
                        put("contactName", contactName)
                        put("contactNumber", contactNumber)
                        put("visitDate", visitDate)
                        put("status", status)
                        put("location", location)
                        put("purpose", purpose)
                        put("outcome", outcome)
                        put("nextFollowupDate", nextFollowupDate)
                        put("latitude", latitude)
                        put("longitude", longitude)
                        put("proofBase64", proofBase64)
                    })
                }.body<SalesVisitAddResponse>()
            }
        } catch (e: Exception) {
            // Unlike the other failures, this one always carries a message, falling back to fixed
            // text.
            SalesVisitAddResponse(false, e.message ?: "Failed to log visit")
        }
    }
}
