package com.velbelix.veltario.shared.face

import com.velbelix.veltario.shared.network.KioskFaceProfile

import kotlin.math.sqrt

/**
 * Calculates Cosine Similarity match scores between extracted face embeddings
 * and registered staff profile templates.
 */
object FaceMatcher {
    
    // Threshold: Minimum cosine similarity score to match
    private const val MATCH_THRESHOLD = 0.72f
    
    // Debounce Logic: 10-second cooldown per employee ID
    private const val DEBOUNCE_MILLIS = 10000L // 10 seconds
    
    /**
     * Maps employee_id to the time of its last accepted match. Entries are only added or
     * overwritten, never removed.
     */
    private val recentPunchesDebounce = mutableMapOf<Int, Long>()
    private var registeredProfiles = listOf<KioskFaceProfile>()

    fun updateProfiles(profiles: List<KioskFaceProfile>) {
        // Filter out profiles with missing embeddings
        registeredProfiles = profiles.filter { it.embedding.isNotEmpty() }
        println("FaceMatcher: Synced ${registeredProfiles.size} active face profiles for in-memory matching.")
    }

    fun getProfileCount(): Int = registeredProfiles.size

    /**
     * Runs local 1:N face matching check against all cached profiles.
     * Enforces a 10-second debounce window per employee.
     */
    fun matchFace(extractedEmbedding: List<Float>, currentTimeMillis: Long): FaceMatchResult {
        if (extractedEmbedding.isEmpty() || registeredProfiles.isEmpty()) {
            return FaceMatchResult(isMatched = false)
        }

        var bestMatchProfile: KioskFaceProfile? = null
        // Starting at 0 means a profile scoring 0 or below never becomes the best. If all do, the
        // result is unmatched with confidence 0.
        var maxSimilarity = 0.0f

        // Compare extracted embedding with all known profiles
        for (profile in registeredProfiles) {
            val similarity = calculateCosineSimilarity(extractedEmbedding, profile.embedding)
            // Strict comparison keeps the earlier profile on a tie.
            if (similarity > maxSimilarity) {
                maxSimilarity = similarity
                bestMatchProfile = profile
            }
        }

        // Check if the highest match score matches the minimum threshold
        if (bestMatchProfile != null && maxSimilarity >= MATCH_THRESHOLD) {
            // Check debounce window
            val lastPunchTime = recentPunchesDebounce[bestMatchProfile.employee_id] ?: 0L
            // With no entry, lastPunchTime is 0, so the first match passes once currentTimeMillis
            // is at least 10000.
            val timeSinceLastPunch = currentTimeMillis - lastPunchTime

            // A debounced hit leaves the stored time unchanged. Example: accepted at 50000, a hit
            // at 58000 is debounced and one at 60000 is accepted.
            if (timeSinceLastPunch < DEBOUNCE_MILLIS) {
                return FaceMatchResult(
                    isMatched = true,
                    profile = bestMatchProfile,
                    confidence = maxSimilarity,
                    isDebounced = true
                )
            }

            // Update debounce timestamp
            recentPunchesDebounce[bestMatchProfile.employee_id] = currentTimeMillis
            
            return FaceMatchResult(
                isMatched = true,
                profile = bestMatchProfile,
                confidence = maxSimilarity,
                isDebounced = false
            )
        }

        // The best score is still reported when it falls below the threshold.
        return FaceMatchResult(isMatched = false, confidence = maxSimilarity)
    }

    /**
     * Calculates Cosine Similarity between two vector embeddings.
     * Formula: (A . B) / (||A|| * ||B||)
     */
    fun calculateCosineSimilarity(v1: List<Float>, v2: List<Float>): Float {
        // Vectors of different length are not compared and score 0.
        if (v1.isEmpty() || v2.isEmpty() || v1.size != v2.size) return 0.0f

        var dotProduct = 0.0f
        var norm1 = 0.0f
        var norm2 = 0.0f

        for (i in v1.indices) {
            val val1 = v1[i]
            val val2 = v2[i]
            dotProduct += val1 * val2
            norm1 += val1 * val1
            norm2 += val2 * val2
        }

        // A zero vector would divide by zero and give NaN.
        if (norm1 <= 0.0f || norm2 <= 0.0f) return 0.0f
        
        // Result lies in [-1, 1]. Example: [1,0] vs [1,1] gives 1/√2 ≈ 0.707, just under the 0.72
        // threshold.
        return (dotProduct / (sqrt(norm1) * sqrt(norm2)))
    }
}
