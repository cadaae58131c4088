package com.velbelix.veltario.shared.network

// Suspend functions that fetch team schedules, daily challenges, quest data, leaderboards and
// user stats, and submit quest answers and game scores. Each one runs a request through
// executeWithFallback and returns an error response built from the exception message if the
// request fails.
class ApiClient
{
    /* ================= TEAM SCHEDULES ================= */

    suspend fun getTeamSchedule(departmentId: Int?, month: String?): TeamScheduleResponse =
        try {
            executeWithFallback { teamScheduleCall(departmentId, month) }
        } catch (e: Exception) {
            // message is null here whenever the caught exception has no message.
            TeamScheduleResponse(success = false, message = e.message)
        }

    /* ================= BRAIN QUEST / GAMES ================= */

    suspend fun getDailyBrainQuest(): DailyChallengeResponse =
        try {
            executeWithFallback { dailyBrainQuestCall() }
        } catch (e: Exception) {
            DailyChallengeResponse(success = false, message = e.message)
        }

    suspend fun getQuestCategories(): QuestCategoriesResponse =
        try {
            executeWithFallback { questCategoriesCall() }
        } catch (e: Exception) {
            QuestCategoriesResponse(success = false, message = e.message)
        }

    // A null category is handed to questQuestionsCall as is.
    suspend fun getQuestQuestions(category: String? = null): QuestQuestionsResponse =
        try {
            executeWithFallback { questQuestionsCall(category) }
        } catch (e: Exception) {
            QuestQuestionsResponse(success = false, message = e.message)
        }

    // A caller that omits timeTakenSec reports 10 seconds, not the real time taken.
    suspend fun submitQuestAnswer(
        questionId: Int,
        selectedOption: Int,
        timeTakenSec: Int = 10
    ): QuestSubmitResponse =
        try {
            executeWithFallback { submitQuestAnswerCall(questionId, selectedOption, timeTakenSec) }
        } catch (e: Exception) {
            QuestSubmitResponse(success = false, message = e.message)
        }

    suspend fun saveGameScore(
        gameCode: String,
        score: Int,
        levelReached: Int = 1
    ): GameScoreSaveResponse =
        try {
            executeWithFallback { saveGameScoreCall(gameCode, score, levelReached) }
        } catch (e: Exception) {
            // The only fallback with a default message: the other methods pass e.message as is,
            // which can be null when the exception carries no message.
            GameScoreSaveResponse(success = false, message = e.message ?: "Failed to save score")
        }

    suspend fun getQuestLeaderboard(): QuestLeaderboardResponse =
        try {
            executeWithFallback { questLeaderboardCall() }
        } catch (e: Exception) {
            QuestLeaderboardResponse(success = false, message = e.message)
        }

    // "all" is passed through to gameLeaderboardCall unchanged, so every game's board comes back
    // unless a code is given.
    suspend fun getGameLeaderboard(game: String = "all"): QuestLeaderboardResponse =
        try {
            // Game boards come back as QuestLeaderboardResponse, the same type getQuestLeaderboard
            // returns.
            executeWithFallback { gameLeaderboardCall(game) }
        } catch (e: Exception) {
            QuestLeaderboardResponse(success = false, message = e.message)
        }

    suspend fun getQuestUserStats(): QuestUserStatsResponse =
        try {
            executeWithFallback { questUserStatsCall() }
        } catch (e: Exception) {
            QuestUserStatsResponse(success = false, message = e.message)
        }

}
