/*
 * Sends a chess match's new board state and optional winner id, and reports success as a Boolean.
 */
package com.velbelix.veltario.shared.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode

suspend fun sendChessMove(matchCode: String, state: ChessGameStatePayload, winnerUserId: Int?): Boolean {
    val response = ApiClient.client.post(ApiClient.getUrl("hrm/funquest/match/move")) {
        setBody(UpdateMatchMoveRequest(matchCode, state, winnerUserId))
    }
    // Only status 200 counts as success, so another 2xx code such as 204 yields false.
    return response.status == HttpStatusCode.OK
}
