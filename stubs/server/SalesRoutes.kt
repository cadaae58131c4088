// Stand-in for the ERP backend: sales visits, expo leads, the visit form's options and the sales pointers.
package erpstub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

/** A visit as the app's SalesVisit DTO; absent values are left out. */
private fun visitJson(state: ErpState, v: SalesVisitRecord): JsonObject = buildJsonObject {
    val client = v.clientId?.let { id -> state.salesClients.firstOrNull { it.id == id } }
    val salesPerson = v.salesPersonId?.let { state.userById(it) }
    val enquiry = v.enquiryId?.let { id -> state.salesEnquiries.firstOrNull { it.id == id } }
    put("id", v.id)
    put("uid", v.uid)
    put("ref_no", v.refNo)
    v.clientId?.let { put("client_id", it) }
    put("client_name", v.companyName)
    put("company_name", v.companyName)
    v.contactName?.let {
        put("contact_name", it)
        put("contact_person_name", it)
    }
    v.contactNumber?.let { put("contact_number", it) }
    v.division?.let { put("division", it) }
    v.intent?.let { put("intent", it) }
    put("purpose", v.purpose)
    put("visit_date", v.visitDate)
    v.salesPersonId?.let { put("sales_person_id", it) }
    salesPerson?.let { put("sales_person_name", it.name) }
    v.latitude?.let {
        put("latitude", it)
        put("location_lat", it.toString())
    }
    v.longitude?.let {
        put("longitude", it)
        put("location_lng", it.toString())
    }
    v.location?.let {
        put("location", it)
        put("address", it)
    }
    v.imageProofPath?.let { put("image_proof_path", it) }
    v.meetingType?.let { put("meeting_type", it) }
    v.engagementType?.let { put("engagement_type", it) }
    enquiry?.let { e ->
        put("enquiry_id", e.id)
        put("enquiry_ref", e.refNo)
        put("enquiry_uid", e.uid)
        put("enquiry_title", e.title)
    }
    v.outcome?.let { put("outcome", it) }
    v.nextFollowupDate?.let { put("next_followup_date", it) }
    put("source", v.source)
    put("status", v.status)
    v.notes?.let { put("notes", it) }
    v.email?.let { put("email", it) }
    v.designation?.let { put("designation", it) }
    client?.city?.let { put("city", it) }
    put("created_at", v.createdAt)
    v.campaignName?.let { put("campaign_name", it) }
}

/** Newest visit date first, then newest record. */
private fun newestFirst(visits: List<SalesVisitRecord>): List<SalesVisitRecord> =
    visits.sortedWith(compareByDescending<SalesVisitRecord> { it.visitDate }.thenByDescending { it.id })

fun ErpStubServer.registerSalesRoutes() {
    // DataTables style: draw echoed, start/length page the field visits, newest first.
    api("GET", "sales/visits") { call ->
        val state = call.state
        val visits = newestFirst(state.salesVisits.filter { it.source == "visit" })
        val start = call.queryInt("start", 0)!!.coerceAtLeast(0)
        val length = call.queryInt("length", 10)!!
        val page = if (length < 0) visits.drop(start) else visits.drop(start).take(length)
        success {
            put("draw", call.queryInt("draw", 1))
            put("recordsTotal", visits.size)
            put("recordsFiltered", visits.size)
            putJsonArray("data") { page.forEach { add(visitJson(state, it)) } }
        }
    }

    api("POST", "sales/visits") { call ->
        val state = call.state
        val body = call.body
        val client: SalesClient = if (body.str("is_new_client") == "true") {
            val name = body.str("new_company_name")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@api failure(400, "new_company_name is required for a new client")
            SalesClient(state.nextId(), name, null, null).also { state.salesClients += it }
        } else {
            val clientId = body.int("client_id") ?: return@api failure(400, "client_id or new_company_name is required")
            state.salesClients.firstOrNull { it.id == clientId } ?: return@api failure(404, "Client $clientId not found")
        }
        val visitDate = body.str("visit_date")?.takeIf { it.isNotBlank() } ?: return@api failure(400, "visit_date is required")
        val purpose = body.str("purpose") ?: return@api failure(400, "purpose is required")
        val enquiryId = body.int("enquiry_id")
        if (enquiryId != null && state.salesEnquiries.none { it.id == enquiryId }) return@api failure(404, "Enquiry $enquiryId not found")
        val id = state.nextId()
        val visit = SalesVisitRecord(
            id = id,
            uid = "VIS-$id",
            refNo = "SV/${LocalDate.now().year}/$id",
            clientId = client.id,
            companyName = client.companyName,
            contactName = body.str("contact_name"),
            contactNumber = body.str("contact_number"),
            email = null,
            designation = null,
            division = null,
            intent = null,
            purpose = purpose,
            visitDate = visitDate,
            salesPersonId = body.int("sales_person_id") ?: call.signedInUser()?.id,
            latitude = body.double("latitude"),
            longitude = body.double("longitude"),
            location = body.str("location"),
            imageProofPath = body.str("proof_base64")?.takeIf { it.isNotBlank() }?.let { "uploads/visits/VIS-$id.jpg" },
            meetingType = body.str("meeting_type"),
            engagementType = body.str("engagement_type"),
            enquiryId = enquiryId,
            outcome = body.str("outcome"),
            nextFollowupDate = body.str("next_followup_date"),
            source = "visit",
            status = body.str("status") ?: "COMPLETED",
            notes = null,
            campaignName = null,
            createdAt = LocalDateTime.now().format(CREATED_AT),
        )
        state.salesVisits += visit
        success {
            put("message", "Visit to ${client.companyName} logged")
            put("visit_id", visit.id)
            put("client_id", client.id)
        }
    }

    api("GET", "sales/leads") { call ->
        val state = call.state
        val leads = newestFirst(state.salesVisits.filter { it.source == "expo" })
        success { putJsonArray("data") { leads.forEach { add(visitJson(state, it)) } } }
    }

    api("GET", "sales/visit-form-meta") { call ->
        val state = call.state
        success {
            putJsonArray("clients") {
                for (c in state.salesClients) addJsonObject {
                    put("id", c.id)
                    put("company_name", c.companyName)
                    c.tier?.let { put("tier", it) }
                }
            }
            putJsonArray("staff") {
                for (u in state.users.filter { !it.isKiosk }) addJsonObject {
                    put("id", u.id)
                    put("name", u.name)
                    put("email", u.email)
                    put("employee_id", u.employeeCode)
                }
            }
            putJsonArray("enquiries") {
                for (e in state.salesEnquiries) addJsonObject {
                    put("id", e.id)
                    put("uid", e.uid)
                    put("ref_no", e.refNo)
                    put("title", e.title)
                    e.clientId?.let { put("client_id", it) }
                    put("status", e.status)
                    e.clientId?.let { id -> state.salesClients.firstOrNull { it.id == id } }?.let { put("company_name", it.companyName) }
                }
            }
        }
    }

    // The active pointers of the channel's dynamic config: the division's and the GENERAL ones, or all without a division.
    api("GET", "mobile/sales-pointers") { call ->
        val channel = call.query["channel"]?.takeIf { it.isNotBlank() } ?: "production"
        val division = call.query["division"]?.trim()?.takeIf { it.isNotEmpty() }
        val config = call.state.dynamicConfigs.firstOrNull { it.str("platform") == "android" && it.str("channel") == channel }
            ?: return@api failure(404, "No dynamic config for channel $channel")
        val pointers = (config["pointers"]?.jsonArray ?: emptyList()).map { it.jsonObject }.filter { p ->
            (p.int("is_active") ?: 1) == 1 &&
                (division == null || p.str("division").equals(division, ignoreCase = true) || p.str("division") == "GENERAL")
        }.sortedBy { it.int("sort_order") ?: 0 }
        success { putJsonArray("data") { pointers.forEach { add(it) } } }
    }

    // A business card scanned at an expo, kept as a visit of source "expo" so that sales/leads lists it.
    api("POST", "mobile/scan-card") { call ->
        val state = call.state
        val body = call.body
        val company = body.str("company_name")?.trim() ?: ""
        val contact = body.str("contact_person")?.trim() ?: ""
        if (company.isEmpty() && contact.isEmpty()) return@api failure(400, "company_name or contact_person is required")
        val expo = body.str("expo_name")?.takeIf { it.isNotBlank() }
        val client = state.salesClients.firstOrNull { company.isNotEmpty() && it.companyName.equals(company, ignoreCase = true) }
        val id = state.nextId()
        fun text(key: String): String? = body.str(key)?.trim()?.takeIf { it.isNotEmpty() }
        state.salesVisits += SalesVisitRecord(
            id = id,
            uid = "LEAD-$id",
            refNo = "EXPO/${LocalDate.now().year}/$id",
            clientId = client?.id,
            companyName = client?.companyName ?: company,
            contactName = contact.takeIf { it.isNotEmpty() },
            contactNumber = text("mobile"),
            email = text("email"),
            designation = text("designation"),
            division = text("division"),
            intent = text("intent"),
            purpose = "Lead from ${expo ?: "an expo"}",
            visitDate = LocalDate.now().toString(),
            salesPersonId = call.signedInUser()?.id,
            latitude = null,
            longitude = null,
            location = null,
            imageProofPath = text("card_image")?.let { "uploads/cards/LEAD-$id.jpg" },
            meetingType = "EXPO",
            engagementType = "LEAD",
            enquiryId = null,
            outcome = null,
            nextFollowupDate = null,
            source = "expo",
            status = "NEW",
            notes = text("notes"),
            campaignName = expo,
            createdAt = LocalDateTime.now().format(CREATED_AT),
        )
        success { put("message", "Lead ${contact.ifEmpty { company }} saved") }
    }
}
