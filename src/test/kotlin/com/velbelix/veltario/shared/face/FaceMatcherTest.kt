package com.velbelix.veltario.shared.face

import com.velbelix.veltario.shared.network.KioskFaceProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceMatcherTest {
    private fun profile(employeeId: Int, vararg embedding: Float) =
        KioskFaceProfile(employee_id = employeeId, name = "E$employeeId", embedding = embedding.toList())

    /** The best profile at or above 0.72 cosine matches; below it nothing does; empty embeddings are dropped. */
    @Test fun matchesTheBestProfileAboveTheThreshold() {
        FaceMatcher.updateProfiles(listOf(profile(1, 1f, 0f), profile(2, 0f, 1f), profile(3)))
        assertEquals(2, FaceMatcher.getProfileCount())
        val below = FaceMatcher.matchFace(listOf(1f, 1f), 1_000_000L) // 0.707 to both
        assertFalse(below.isMatched)
        assertEquals(0.707f, below.confidence, 0.001f)
        val match = FaceMatcher.matchFace(listOf(0.5f, 1f), 1_000_000L) // 0.894 to employee 2
        assertTrue(match.isMatched)
        assertEquals(2, match.profile?.employee_id)
    }

    /** An employee matched again within 10 s is debounced; from 10 s on the match counts again. */
    @Test fun debouncesAnEmployeeForTenSeconds() {
        FaceMatcher.updateProfiles(listOf(profile(7, 0f, 0f, 1f)))
        val face = listOf(0f, 0.1f, 1f)
        assertFalse(FaceMatcher.matchFace(face, 50_000L).isDebounced)
        val again = FaceMatcher.matchFace(face, 58_000L)
        assertTrue(again.isMatched && again.isDebounced)
        assertFalse(FaceMatcher.matchFace(face, 60_000L).isDebounced)
    }
}
