/*
 * Routes a camera or gallery request to launcher hooks held in fields, and remembers the caller's
 * callback. When a bitmap arrives, it downscales the image, encodes it as a Base64 JPEG and runs
 * ML Kit text recognition on it. The recognized text goes through keyword and regex heuristics
 * that pull out contact fields and a division label. The callback then receives a
 * CapturedPhotoResult: with those fields on success, or with only the image data if recognition
 * fails. All state lives in mutable singleton fields, so a launch call must come before
 * onBitmapCaptured, or the result goes to whatever callback was stored last.
 */
package com.velbelix.veltario.shared.camera

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.graphics.asImageBitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream

object CameraCaptureBridge {
    /**
     * Only one callback is held; each launch overwrites it, so only the most recent caller gets
     * the next result. The shown code never clears it.
     */
    var onResultCallback: ((CapturedPhotoResult) -> Unit)? = null

    /**
     * When a trigger is null, the launch methods only store the callback and nothing is opened.
     */
    var cameraLauncherTrigger: (() -> Unit)? = null
    var galleryLauncherTrigger: (() -> Unit)? = null

    /**
     * The callback is stored before the trigger fires, so it is in place if the trigger leads
     * straight to onBitmapCaptured.
     */
    fun launchCamera(onResult: (CapturedPhotoResult) -> Unit) {
        onResultCallback = onResult
        cameraLauncherTrigger?.invoke()
    }

    fun launchGallery(onResult: (CapturedPhotoResult) -> Unit) {
        onResultCallback = onResult
        galleryLauncherTrigger?.invoke()
    }

    /**
     * A null bitmap returns early, and the stored callback is never invoked for that capture.
     */
    fun onBitmapCaptured(bitmap: Bitmap?) {
        if (bitmap == null) return

        try {
            val maxResolution = 1920
            // The longer side is scaled to 1920 and the aspect ratio is kept; for example,
            // 4000x3000 gives a ratio of 0.48 and a size of 1920x1440. Images at or under 1920 on
            // both sides are used unchanged.
            val workingBitmap = if (bitmap.width > maxResolution || bitmap.height > maxResolution) {
                val ratio = maxResolution.toFloat() / maxOf(bitmap.width, bitmap.height)
                val targetWidth = (bitmap.width * ratio).toInt()
                val targetHeight = (bitmap.height * ratio).toInt()
                Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
            } else {
                bitmap
            }

            val outputStream = ByteArrayOutputStream()
            // JPEG at quality 85; NO_WRAP keeps the Base64 text on a single line with no inserted
            // newlines.
            workingBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
            val base64String = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)

            // The Compose bitmap and the Base64 string are built before recognition starts, so
            // both the success and failure listeners can return them.
            val composeBitmap = workingBitmap.asImageBitmap()

            // Rotation 0 means the bitmap is treated as already upright.
            val image = InputImage.fromBitmap(workingBitmap, 0)
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

            // Recognition runs asynchronously, and onResultCallback is read only when a listener
            // fires, so a launch made in between redirects this result to the newer caller.
            recognizer.process(image)
                .addOnSuccessListener { visionText ->
                    val fullText = visionText.text
                    val parsed = parseCardDetails(fullText)
                    
                    onResultCallback?.invoke(
                        CapturedPhotoResult(
                            base64 = base64String,
                            imageBitmap = composeBitmap,
                            fileName = "card_${System.currentTimeMillis()}.jpg",
                            rawText = fullText,
                            extractedContactName = parsed.name,
                            extractedCompany = parsed.company,
                            extractedDesignation = parsed.designation,
                            extractedPhone = parsed.phone,
                            extractedEmail = parsed.email,
                            extractedCity = parsed.city,
                            extractedWebsite = parsed.website,
                            extractedDivision = parsed.division
                        )
                    )
                }
                .addOnFailureListener {
                    // On failure the result carries only the image, the Base64 string and the file
                    // name; the text fields are left out.
                    onResultCallback?.invoke(
                        CapturedPhotoResult(
                            base64 = base64String,
                            imageBitmap = composeBitmap,
                            fileName = "card_${System.currentTimeMillis()}.jpg"
                        )
                    )
                }
                .addOnCompleteListener { recognizer.close() }
        } catch (e: Throwable) {
            // Any exception thrown while preparing the image is only printed, and the callback is
            // not invoked.
            e.printStackTrace()
        }
    }

    /**
     * Builds a best-guess card from OCR text; blank input returns a ParsedCard with every field
     * null.
     */
    internal fun parseCardDetails(text: String): ParsedCard {
        if (text.isBlank()) return ParsedCard()

        val cleantechKeywords = listOf(
            "cleanroom", "clean room", "hvac", "ahu", "air handling", "filtration",
            "filter", "hepa", "solar", "epc", "duct", "modular", "contamination", "cleantech",
            "energy", "clean tech", "panel"
        )
        val pharmaKeywords = listOf(
            "pharma", "pharmaceutical", "drug", "biotech", "formulation", "api",
            "capsule", "tablet", "sterile", "injectable", "medicine", "healthcare", "clinical",
            "chemical", "vaccine", "biopharma", "laboratories"
        )

        var detectedDivision: String? = null
        val lowerText = text.lowercase()
        // Counts how many distinct keywords appear as substrings, not how often they occur, so a
        // keyword inside a longer word also counts. For example, "Sterile Pharma Laboratories"
        // gives 3 pharma matches and 0 cleantech matches, which yields PHARMA.
        val pharmaMatches = pharmaKeywords.count { lowerText.contains(it) }
        val cleantechMatches = cleantechKeywords.count { lowerText.contains(it) }

        // Equal counts, including 0 and 0, leave the division null.
        if (pharmaMatches > cleantechMatches && pharmaMatches > 0) {
            detectedDivision = "PHARMA"
        } else if (cleantechMatches > pharmaMatches && cleantechMatches > 0) {
            detectedDivision = "CLEANTECH"
        }

        // 1. Email extraction
        val emailRegex = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}".toRegex()
        val emailMatch = emailRegex.find(text)
        // Only the first email-shaped match is kept.
        val email = emailMatch?.value?.trim()

        // 2. Phone extraction
        // Optional country code, optional area code in parentheses, separators; at least 10 digits
        val phoneRegex = "(?:\\+?\\d{1,3}[- .]?)?\\(?\\d{3,5}\\)?[- .]?\\d{3,5}(?:[- .]?\\d{3,5})?".toRegex()
        // Keeps only candidates with at least 10 digits and takes the first one; for example, "+91
        // 98765 43210" has 12 digits and qualifies, while a short number is dropped.
        val phoneMatches = phoneRegex.findAll(text).map { it.value.trim() }.filter { it.filter { char -> char.isDigit() }.length >= 10 }.toList()
        val phone = if (phoneMatches.isNotEmpty()) phoneMatches.first() else null

        // 3. Website URL extraction
        val websiteRegex = "(?:https?://)?(?:www\\.)?[a-zA-Z0-9-]+\\.(?:com|in|org|net|co|io|biz|info|tech)(?:/[^\\s]*)?".toRegex(RegexOption.IGNORE_CASE)
        // A match right after "@" is an email's domain, and the next match is taken instead.
        val websiteMatch = websiteRegex.findAll(text).firstOrNull { it.range.first == 0 || text[it.range.first - 1] != '@' }
        // Any match that still contains "@" is rejected as well.
        val website = if (websiteMatch != null && !websiteMatch.value.contains("@")) websiteMatch.value.trim() else null

        // 4. Parse lines
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }

        val designationKeywords = listOf("Director", "Manager", "VP", "Vice President", "Head", "Lead", "Chief", "CEO", "CTO", "COO", "CFO", "President", "Founder", "Co-Founder", "Partner", "Consultant", "Executive", "Engineer", "Specialist", "Officer", "Coordinator", "Representative", "Supervisor", "General Manager", "GM")
        var detectedDesignation: String? = null
        var detectedName: String? = null

        val companyKeywords = listOf("Pvt", "Ltd", "Private", "Limited", "Inc", "Corp", "Corporation", "LLC", "Enterprises", "Industries", "Pharma", "Laboratories", "Labs", "Technologies", "Tech", "Solutions", "Services", "Group", "Global", "Ventures", "Systems", "Healthcare", "Bio", "Synthetics", "Chemicals", "Engineering", "Pvt. Ltd.")
        var detectedCompany: String? = null

        val cityList = listOf("Mumbai", "Delhi", "Bengaluru", "Bangalore", "Hyderabad", "Pune", "Ahmedabad", "Chennai", "Noida", "Gurgaon", "Gurugram", "Kolkata", "India")
        var detectedCity: String? = null

        // A single pass over the lines; each field takes the first line that qualifies, so one
        // line can serve as designation, company and city at once.
        lines.forEachIndexed { index, line ->
            // Check Designation
            if (detectedDesignation == null) {
                // Keywords are matched as case-insensitive substrings of the whole line; an email
                // line (such as one at gmail.com) is never the designation.
                if (!line.contains("@") && designationKeywords.any { line.contains(it, ignoreCase = true) }) {
                    detectedDesignation = line
                    // The line before it is very likely the name!
                    if (detectedName == null && index > 0) {
                        // The line above the designation becomes the name only if it has no "@",
                        // no digits and a length of 3 to 40 characters.
                        val potentialName = lines[index - 1]
                        if (!potentialName.contains("@") && potentialName.none { it.isDigit() } && potentialName.length in 3..40) {
                            detectedName = potentialName
                        }
                    }
                }
            }

            // Check Company
            if (detectedCompany == null) {
                // Keywords are case-insensitive substrings, so "Tech" also matches a line
                // containing "Technologies" or "Biotech".
                if (companyKeywords.any { line.contains(it, ignoreCase = true) }) {
                    detectedCompany = line
                }
            }

            // Check City
            if (detectedCity == null) {
                // "India" is in the list, so any line mentioning the country, such as a full
                // address line, is taken as the city line.
                if (cityList.any { line.contains(it, ignoreCase = true) }) {
                    detectedCity = line
                }
            }
        }

        // Fallback for Name if not found via designation lookup
        if (detectedName == null) {
            // Looks only at the first three lines and accepts the first one with 2 to 4 words made
            // only of letters or dots. It must not also be the designation or company line.
            val firstFewLines = lines.take(3)
            detectedName = firstFewLines.firstOrNull { line ->
                val words = line.split(" ").filter { it.isNotBlank() }
                !line.contains("@") &&
                line.none { it.isDigit() } &&
                line != detectedDesignation &&
                line != detectedCompany &&
                words.size in 2..4 &&
                words.all { word -> word.all { it.isLetter() || it == '.' } }
            }
        }

        // Fallback for Company if not found
        if (detectedCompany == null) {
            // Takes the first of the top four lines that has no "@", no digits and is not already
            // the name or designation. This can pick any leftover header line.
            val topLines = lines.take(4)
            detectedCompany = topLines.firstOrNull { line ->
                line != detectedName &&
                line != detectedDesignation &&
                !line.contains("@") &&
                line.none { it.isDigit() }
            }
        }

        return ParsedCard(
            name = detectedName,
            company = detectedCompany,
            designation = detectedDesignation,
            phone = phone,
            email = email,
            city = detectedCity,
            website = website,
            division = detectedDivision
        )
    }

    /**
     * Every field defaults to null; division is "PHARMA", "CLEANTECH" or null.
     */
    internal data class ParsedCard(
        val name: String? = null,
        val company: String? = null,
        val designation: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val city: String? = null,
        val website: String? = null,
        val division: String? = null
    )
}
