package com.velbelix.veltario.shared.network

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

// Chess match calls: creating a match, reading a match's status, and sending a move.
// Each call runs through executeWithFallback and returns a safe default when it fails.
class ApiClient {

    /**
     * Create a chess match, optionally for a given guest user
     */
    suspend fun createChessMatch(guestUserId: Int? = null): CreateMatchResponse {
        return try {
            executeWithFallback {
                val response: ApiResponse<CreateMatchResponse> =
                    client.post("${appConfig.backendUrl}/api/games/chess/create-match") {
                        header("Content-Type", "application/json")
                        // Without a guest id no body is sent, only the Content-Type header.
                        if (guestUserId != null) {
                            setBody(mapOf("guestUserId" to guestUserId))
                        }
                    }.body()
                // A success flag with null data still counts as a failure, so the caller never
                // gets null data.
                if (response.success && response.data != null) response.data
                else CreateMatchResponse(success = false, error = response.error ?: "Failed to create match")
            }
        } catch (e: Exception) {
            // Exceptions become a failed response instead of propagating. The error is null when
            // the exception has no message.
            CreateMatchResponse(success = false, error = e.message)
        }
    }

    /**
     * Check if a chess match is ready to start or still waiting
     */
    suspend fun getChessMatchStatus(matchCode: String): MatchStatusResponse {
        return try {
            executeWithFallback {
                val response: ApiResponse<MatchStatusResponse> =
                    client.get("${appConfig.backendUrl}/api/games/chess/match-status") {
                        parameter("matchCode", matchCode)
                    }.body()
                // Unlike match creation, the error here may stay null when the server gives none.
                if (response.success && response.data != null) response.data
                else MatchStatusResponse(success = false, error = response.error)
            }
        } catch (e: Exception) {
            MatchStatusResponse(success = false, error = e.message)
        }
    }

    /**
     * Send current FEN board state and return success
     */
    suspend fun sendChessMove(matchCode: String, state: ChessGameStatePayload, winnerUserId: Int? = null): Boolean {
        return try {
            executeWithFallback {
                // Only the HTTP status decides the result. The response body is never read.
                client.post("${appConfig.backendUrl}/api/games/chess/move") {
                    header("Content-Type", "application/json")
                    // A null winnerUserId is sent as 0, so the body always carries all three keys.
                    setBody(mapOf(
                        "matchCode" to matchCode,
                        "fen" to state.fen,
                        "winnerUserId" to (winnerUserId ?: 0)
                    ))
                }.status.isSuccess()
            }
        } catch (e: Exception) {
            false
        }
    }
}
