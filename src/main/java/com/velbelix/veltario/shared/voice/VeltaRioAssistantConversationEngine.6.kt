package com.velbelix.veltario.shared.voice

/**
 * Multi-turn conversation state machine for One ERP Voice Assistant.
 * Navigates approvals and timesheet task logging.
 */
class VeltaRioAssistantConversationEngine {

    /**
     * Every engine instance reads and writes this one stage and cache, so a reply from one
     * instance changes the stage another instance sees.
     */
    companion object {
        // Conversation session state shared across engine instances
        private var currentStage: ConversationStage = ConversationStage.IDLE
        private var cachedApprovals: List<AssistantApprovalOption> = emptyList()
        private var cachedTasks: List<AssistantTaskOption> = emptyList()
    }

    /**
     * With no tasks the stage is left as it was; otherwise it moves to
     * AWAITING_HOURS_LOG_CONFIRMATION.
     */
    private fun tellAllocatedHours(): AssistantReply {
        if (cachedTasks.isEmpty()) {
            return AssistantReply(
                spokenText = "You have no tasks loaded right now.",
                displayText = "No tasks loaded.",
                stage = currentStage,
                suggestedReplies = listOf("Fetch Tasks", "Cancel"),
                requiresConfirmation = true
            )
        }
        // String.format uses the default locale, so the spoken decimal separator may be a comma.
        // The display text below prints the raw Double.
        val listSpoken = cachedTasks.joinToString(". ") { task ->
            val hoursText = if (task.allocatedHours > 0) "${String.format("%.1f", task.allocatedHours)} hours allocated" else "no hours allocated"
            "Task ${task.index}: ${task.title} has $hoursText"
        }
        val listText = cachedTasks.joinToString("\n") { task ->
            val hoursText = if (task.allocatedHours > 0) "${task.allocatedHours} hrs" else "None"
            "${task.index}. ${task.title}: $hoursText allocated"
        }
        val spoken = "$listSpoken. Would you like to log hours for any task?"
        val display = "Task Allocations Today:\n\n$listText\n\nWould you like to log hours?"
        // The stage is set before the reply is built so the reply carries the new stage.
        currentStage = ConversationStage.AWAITING_HOURS_LOG_CONFIRMATION
        val suggestions = mutableListOf("Yes, log hours").apply {
            cachedTasks.forEach { add("Task ${it.index}") }
            add("Done")
        }
        return AssistantReply(spoken, display, currentStage, cachedTasks, suggestions, requiresConfirmation = true)
    }

    private fun repeatTasks(): AssistantReply {
        if (cachedTasks.isEmpty()) {
            return AssistantReply(
                spokenText = "No tasks currently loaded. Would you like me to fetch today's tasks?",
                displayText = "No tasks loaded. Fetch today's tasks?",
                stage = currentStage,
                suggestedReplies = listOf("Fetch tasks", "Cancel"),
                requiresConfirmation = true
            )
        }
        val listSpoken = cachedTasks.joinToString(". ") { task ->
            val hours = if (task.allocatedHours > 0) " (${String.format("%.1f", task.allocatedHours)} hours allocated)" else ""
            "Task ${task.index}: ${task.title}$hours"
        }
        val spoken = "Here are your tasks. $listSpoken. Which task number would you like to log?"
        val listText = cachedTasks.joinToString("\n") { task ->
            val hoursPart = if (task.allocatedHours > 0) " [Allocated: ${task.allocatedHours}h]" else ""
            "${task.index}. ${task.title}$hoursPart (${task.projectName})"
        }
        val display = "Your tasks today:\n\n$listText\n\nWhich task would you like to log?"
        
        // The stage is set before the reply is built so the reply carries AWAITING_TASK_SELECTION.
        currentStage = ConversationStage.AWAITING_TASK_SELECTION
        val suggestions = mutableListOf<String>().apply {
            cachedTasks.forEach { add("Task ${it.index}") }
            add("Add Task")
            add("Unlisted Project")
            add("Done")
        }

        return AssistantReply(
            spokenText = spoken,
            displayText = display,
            stage = currentStage,
            matchedTasks = cachedTasks,
            suggestedReplies = suggestions,
            requiresConfirmation = true
        )
    }

    /**
     * Expects lowercased input, because names are lowercased before comparison. Tries, in order:
     * the parsed index, then the whole name as a substring in either direction, then any name word
     * longer than two letters, then the keywords "timesheet" and "leave".
     */
    private fun matchApprovalOption(clean: String): AssistantApprovalOption? {
        val idx = parseIndex(clean, cachedApprovals.size)
        // A parsed index that no approval carries returns null here without trying the name
        // matches.
        if (idx != null) return cachedApprovals.find { it.index == idx }

        cachedApprovals.forEach { apr ->
            val empName = apr.employeeName.lowercase()
            if (clean.contains(empName) || empName.contains(clean)) return apr
            if (empName.split(Regex("\\s+")).filter { it.length > 2 }.any { clean.contains(it) }) return apr
        }
        if (clean.contains("timesheet")) {
            return cachedApprovals.find { it.type.equals("Timesheet", ignoreCase = true) }
        }
        if (clean.contains("leave")) {
            return cachedApprovals.find { it.type.equals("Leave", ignoreCase = true) }
        }
        // Any non-empty cache yields an approval even when nothing matched. Null comes only from
        // an empty cache or an unmatched index.
        return cachedApprovals.firstOrNull()
    }
    
    private fun matchExceedReason(text: String): String? {
        val clean = text.lowercase().trim()
        return when {
            // The first matching branch wins, and matching is by substring, so any reply
            // containing "one" (for example "done") gives "Rework" before the later branches are
            // tried.
            clean.contains("rework") || clean == "1" || clean.contains("one") || clean.contains("first") -> "Rework"
            clean.contains("underestimate") || clean.contains("underestimation") || clean == "2" || clean.contains("two") || clean.contains("second") -> "Underestimation"
            clean.contains("another") || clean.contains("other activity") || clean == "3" || clean.contains("three") || clean.contains("third") -> "Worked on another activity"
            else -> null
        }
    }

    fun normalizeProjectCode(rawInput: String): String {
        val trimmed = rawInput.trim()
        if (trimmed.isBlank()) return ""
        
        var result = trimmed
        // "project 2024 15" becomes "PRJ 2024 15"; "p r j" spelled out also collapses to "PRJ".
        result = result.replace(Regex("(?i)\\bproject\\b"), "PRJ")
        result = result.replace(Regex("(?i)\\bp\\s*r\\s*j\\b"), "PRJ")
        
        // Replace spaces, underscores, and consecutive hyphens with a single hyphen
        result = result.replace(Regex("[\\s_]+"), "-")
        result = result.replace(Regex("-+"), "-")
        result = result.uppercase().trim('-')
        
        // Auto-prepend 'PRJ-' if the string matches the code format: 4 digits, hyphen, then 2-4 digits
        if (result.matches(Regex("^\\d{4}-\\d{2,4}$"))) {
            result = "PRJ-$result"
        }
        return result
    }

    fun normalizeBlockName(rawInput: String): String {
        val trimmed = rawInput.trim()
        if (trimmed.isBlank()) return ""

        // Spoken separators count as spaces: "b dash 7 utility" becomes "b 7 utility".
        var clean = trimmed.replace(Regex("(?i)\\b(?:dash|hyphen|minus)\\b"), " ")
        clean = clean.replace(Regex("[\\-_/]+"), " ")
        clean = clean.replace(Regex("\\s+"), " ").trim()

        // Step 1: Extract and remove prefix Block Codes (e.g. B07, b07, block 07, b-07, B1, b1)
        var blockCode: String? = null
        // Only the first match is taken. "b 7" and "block 07" both give "B07"; three digits stay
        // as they are, so "B123" gives "B123".
        val codeRegex = Regex("(?i)\\b(?:block\\s*|b\\s*)0?([0-9]{1,3})\\b")
        codeRegex.find(clean)?.let { match ->
            val num = match.groupValues[1].padStart(2, '0')
            blockCode = "B$num"
            clean = clean.removeRange(match.range).trim()
        } ?: run {
            // General fallback to extract raw alphanumeric prefixes (e.g. "E02" -> "E02")
            val generalCodeRegex = Regex("(?i)\\b([a-z]{1,2})\\s*0?([0-9]{1,3})\\b")
            generalCodeRegex.find(clean)?.let { match ->
                val prefix = match.groupValues[1].uppercase()
                val num = match.groupValues[2].padStart(2, '0')
                blockCode = "$prefix$num"
                clean = clean.removeRange(match.range).trim()
            }
        }

        // Clean up remaining punctuation or trailing symbols
        var namePart = clean.replace(Regex("^[\\s\\-_:,]+|[\\s\\-_:,]+$"), "").trim()
        
        // Step 2: Compare remaining Name Part against well-known standard ERP classifications
        val knownBlocks = mapOf(
            "utility" to "Utility Block",
            "utilities" to "Utility Block",
            "utility block" to "Utility Block",
            "admin" to "Admin Block",
            "administration" to "Admin Block",
            "admin block" to "Admin Block",
            "process" to "Process Block",
            "process block" to "Process Block",
            "production" to "Production Block",
            "production block" to "Production Block",
            "warehouse" to "Warehouse",
            "qa qc" to "QA/QC Block",
            "qa" to "QA/QC Block",
            "qc" to "QA/QC Block",
            "qa qc block" to "QA/QC Block",
            "canteen" to "Canteen Block",
            "canteen block" to "Canteen Block",
            "security" to "Security Block",
            "security block" to "Security Block",
            "substation" to "Substation Block",
            "substation block" to "Substation Block",
            "etp" to "ETP / STP Block",
            "stp" to "ETP / STP Block",
            "tank farm" to "Tank Farm",
            "boiler" to "Boiler House",
            "chiller" to "Chiller Plant"
        )

        val namePartLower = namePart.lowercase().trim()
        // The lookup must match the whole remaining name, so "utility area" falls through to title
        // case.
        val formattedName = if (knownBlocks.containsKey(namePartLower)) {
            knownBlocks[namePartLower]!!
        } else {
            // Title-case every word otherwise
            namePart.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ") { word ->
                word.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }
        }

        // If formatted name doesn't already contain "Block" and matches single word classes like "Utility", append "Block"
        val finalName = if (formattedName.isNotBlank() && !formattedName.contains("Block", ignoreCase = true) && 
                           !formattedName.contains("Plant", ignoreCase = true) &&
                           !formattedName.contains("House", ignoreCase = true) && 
                           !formattedName.contains("Farm", ignoreCase = true) &&
                           !formattedName.contains("Warehouse", ignoreCase = true) &&
                           !formattedName.contains("Building", ignoreCase = true)) {
            // A bare class word gains a suffix: "Storage" becomes "Storage Block".
            val commonSingles = listOf("Utility", "Admin", "Process", "Production", "Manufacturing", "Storage", "Maintenance", "Service")
            if (commonSingles.any { it.equals(formattedName, ignoreCase = true) }) {
                "$formattedName Block"
            } else {
                formattedName
            }
        } else {
            formattedName
        }

        // Step 3: Reassemble final format
        return if (blockCode != null && finalName.isNotBlank()) {
            "$blockCode - $finalName"
        } else if (blockCode == null && finalName.isNotBlank()) {
            finalName
        } else if (blockCode != null) {
            blockCode!!
        } else {
            // Reached when neither a code nor a name survives, such as input of only punctuation,
            // so the trimmed input is returned unchanged.
            trimmed
        }
    }
}
