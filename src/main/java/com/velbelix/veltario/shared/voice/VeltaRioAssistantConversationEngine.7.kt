package com.velbelix.veltario.shared.voice

import com.velbelix.veltario.shared.network.AvailableTaskItem

class VeltaRioAssistantConversationEngine {
    companion object {
        /**
         * Companion state is shared by every instance, so all engines in the process see one
         * conversation stage, task list and pending entry.
         */
        private var currentStage: ConversationStage = ConversationStage.IDLE
        private var cachedTasks: List<AssistantTaskOption> = emptyList()
        private var selectedTask: AssistantTaskOption? = null
        private var pendingHoursToLog: Double = 0.0
    }

    // --- Matching Helpers ---

    private fun matchFromList(text: String, items: List<String>): String? {
        val clean = text.lowercase().trim()
        
        // 1. Index matching
        val idx = parseIndex(clean, items.size)
        if (idx != null && idx in 1..items.size) {
            return items[idx - 1]
        }

        // 2. Direct lowercase match, contains, or reverse contains
        for (item in items) {
            val lowerItem = item.lowercase()
            // Blank text matches the first item here, because every string contains the empty
            // string.
            if (clean == lowerItem || clean.contains(lowerItem) || lowerItem.contains(clean)) {
                return item
            }
        }

        // 3. Word-based match
        val cleanWords = clean.split(Regex("[^a-zA-Z0-9]+")).filter { it.length >= 3 }
        for (item in items) {
            val itemWords = item.lowercase().split(Regex("[^a-zA-Z0-9]+")).filter { it.length >= 3 }
            if (cleanWords.any { itemWords.contains(it) }) {
                return item
            }
        }

        return null
    }

    private fun matchDeliverable(text: String, deliverables: List<AvailableTaskItem>): AvailableTaskItem? {
        val clean = text.lowercase().trim()

        // 1. Index matching
        val idx = parseIndex(clean, deliverables.size)
        if (idx != null && idx in 1..deliverables.size) {
            return deliverables[idx - 1]
        }

        // 2. Contains matching
        for (d in deliverables) {
            val lowerTitle = d.title.lowercase()
            if (clean.contains(lowerTitle) || lowerTitle.contains(clean)) {
                return d
            }
        }

        // 3. Word matching
        for (d in deliverables) {
            val words = d.title.lowercase().split(Regex("\\s+")).filter { it.length > 3 }
            if (words.any { clean.contains(it) }) {
                return d
            }
        }

        return null
    }

    private fun matchTaskOption(text: String): AssistantTaskOption? {
        val clean = text.trim().lowercase()

        // 1. Direct index match
        val parsedIdx = parseIndex(clean, cachedTasks.size)
        if (parsedIdx != null) {
            // Looks up by the task's own index field, not its position in cachedTasks.
            val found = cachedTasks.find { it.index == parsedIdx }
            if (found != null) return found
        }

        // 2. Contains match
        for (task in cachedTasks) {
            val lowerTitle = task.title.lowercase()
            if (clean.contains(lowerTitle) || lowerTitle.contains(clean)) {
                return task
            }
        }

        // 3. Word match
        for (task in cachedTasks) {
            val words = task.title.lowercase().split(Regex("\\s+")).filter { it.length > 3 }
            if (words.any { clean.contains(it) }) {
                return task
            }
        }

        return null
    }

    private fun parseIndex(text: String, maxIndex: Int): Int? {
        val numberMap = mapOf(
            "1" to 1, "one" to 1, "first" to 1,
            "2" to 2, "two" to 2, "second" to 2,
            "3" to 3, "three" to 3, "third" to 3,
            "4" to 4, "four" to 4, "fourth" to 4,
            "5" to 5, "five" to 5, "fifth" to 5,
            "6" to 6, "six" to 6, "sixth" to 6,
            "7" to 7, "seven" to 7, "seventh" to 7,
            "8" to 8, "eight" to 8, "eighth" to 8,
            "9" to 9, "nine" to 9, "ninth" to 9,
            "10" to 10, "ten" to 10, "tenth" to 10
        )

        // Scan text for any number words or digits
        val regex = Regex("(?:task|number|no|option)?\\s*(\\d+|one|two|three|four|five|six|seven|eight|nine|ten|first|second|third|fourth|fifth)")
        val match = regex.find(text)
        if (match != null) {
            val token = match.groupValues[1]
            val idx = numberMap[token] ?: token.toIntOrNull()
            // An out-of-range hit falls through to the token scan rather than failing, e.g.
            // "option 12 or 3" with five items yields 3.
            if (idx != null && idx in 1..maxIndex) return idx
        }

        // Fallback to direct tokens
        val tokens = text.split(Regex("\\s+"))
        for (t in tokens) {
            val idx = numberMap[t] ?: t.toIntOrNull()
            if (idx != null && idx in 1..maxIndex) return idx
        }

        return null
    }

    private fun parseHours(text: String): Double? {
        val clean = text.lowercase().trim()
        
        // Handle fractions
        if (clean.contains("half an hour") || clean.contains("half hour") || clean == "half" || clean == "0.5") return 0.5
        if (clean.contains("one and a half") || clean.contains("one and half") || clean.contains("1 and a half")) return 1.5
        if (clean.contains("two and a half") || clean.contains("two and half") || clean.contains("2 and a half")) return 2.5
        
        // Regex for numbers (e.g. "5", "5.5", "5 hours")
        val regex = Regex("(\\d+(?:\\.\\d+)?)\\s*(?:hours?|hrs?)?")
        val match = regex.find(clean)
        if (match != null) {
            val v = match.groupValues[1].toDoubleOrNull()
            // Values outside 0 to 24 are rejected here, so "30" falls through to the word scan and
            // usually yields null.
            if (v != null && v > 0.0 && v <= 24.0) return v
        }

        // Word digits
        val words = mapOf(
            "one" to 1.0, "two" to 2.0, "three" to 3.0, "four" to 4.0, "five" to 5.0,
            "six" to 6.0, "seven" to 7.0, "eight" to 8.0, "nine" to 9.0, "ten" to 10.0
        )
        for ((word, value) in words) {
            // Plain substring test in map order, so "often" yields 10 and "none" yields 1.
            if (clean.contains(word)) return value
        }

        return null
    }

    // --- Logic Handlers ---

    private suspend fun tryParseDirectLogCommand(text: String): AssistantReply? {
        // The pattern is case-sensitive and needs an hours unit, e.g. "log 2.5 hours on design"
        // gives 2.5 and "design".
        val logRegex = Regex("(?:log|record|update|add)\\s+(\\d+(?:\\.\\d+)?)\\s*(?:hours?|hrs?)(?:\\s+(?:on|for|to|in)\\s+(.+))?")
        val match = logRegex.find(text) ?: return null

        val hours = match.groupValues[1].toDoubleOrNull() ?: return null
        val taskQuery = match.groupValues.getOrNull(2)?.trim() ?: ""
        
        val targetTask = if (taskQuery.isNotBlank()) matchTaskOption(taskQuery) else null
        // A missing or unmatched task name falls back to the first cached task.
        val finalTask = targetTask ?: cachedTasks.firstOrNull()

        if (finalTask != null) {
            val allocated = finalTask.allocatedHours
            // An allocation of zero or less means no cap. For example, 5 hours on a 3-hour
            // allocation gives diff 2.0 and asks for a reason.
            if (allocated > 0.0 && hours > allocated) {
                // Saved so the next turn can finish this entry once a reason is chosen.
                selectedTask = finalTask
                pendingHoursToLog = hours
                currentStage = ConversationStage.AWAITING_EXCEED_REASON
                val diff = hours - allocated
                val spokenMsg = "You worked ${"%.1f".format(hours)} hours which exceeds your allocation of ${"%.1f".format(allocated)} hours by ${"%.1f".format(diff)} hours. Please choose the reason: 1. Rework, 2. Underestimation, or 3. Worked on another activity."
                val displayMsg = "⚠️ Hours Exceeded Allocation!\nWorked: ${hours}h • Allocated: ${allocated}h (+${"%.1f".format(diff)}h)\n\nPlease choose reason:\n1. Rework\n2. Underestimation\n3. Worked on another activity"
                val options = listOf(
                    "1. Rework",
                    "2. Underestimation",
                    "3. Worked on another activity",
                    "Cancel"
                )
                
                return AssistantReply(
                    spokenText = spokenMsg,
                    displayText = displayMsg,
                    nextStage = currentStage,
                    options = cachedTasks,
                    actions = options,
                    isMultiStepUpdate = true
                )
            }
            return saveTimesheetEntry(finalTask, hours, "Logged via VeltaRio Voice Assistant")
        }
        return null
    }

    private fun cancelToIdle(): AssistantReply {
        // Only the stage is reset; selectedTask and pendingHoursToLog keep their values.
        currentStage = ConversationStage.IDLE
        return AssistantReply("Cancelled.", "Cancelled.", ConversationStage.IDLE, cancelled = true)
    }
}
