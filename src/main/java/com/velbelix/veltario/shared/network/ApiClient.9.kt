package com.velbelix.veltario.shared.network

// This file shows part 9 of 12 of the ApiClient class. It holds the suspend calls for
// notifications and the fun quest feed, posts, media uploads, comments and reactions.
// Members used here but declared in other parts:
//   suspend fun <T> executeWithFallback(block: suspend () -> T): T
//   suspend fun getTeamSchedule(departmentId: Int? = null, month: String? = null): TeamScheduleResponse
object ApiClient {

    /**
     * Every call in this part reports failure through its return value instead of throwing: any
     * Exception from executeWithFallback becomes a response built with false and the exception
     * message as error, which is null if the exception had none.
     */
    suspend fun getNotifications(): NotificationsResponse {
        return try {
            executeWithFallback {
                requestNotifications()
            }
        } catch (e: Exception) { NotificationsResponse(false, error = e.message) }
    }

    suspend fun acknowledgeNotification(id: Int): GenericApiResponse {
        return try {
            executeWithFallback {
                requestAcknowledgeNotification(id)
            }
        } catch (e: Exception) { GenericApiResponse(false, error = e.message) }
    }

    suspend fun markAllNotificationsRead(): GenericApiResponse {
        return try {
            executeWithFallback {
                requestMarkAllNotificationsRead()
            }
        } catch (e: Exception) { GenericApiResponse(false, error = e.message) }
    }

    suspend fun getFunQuestFeed(): FunQuestFeedResponse {
        return try {
            executeWithFallback {
                requestFunQuestFeed()
            }
        } catch (e: Exception) { FunQuestFeedResponse(false, error = e.message) }
    }

    /**
     * type defaults to "text". kudosTo, mediaUrl and mediaData stay null unless given and are
     * passed through unchanged.
     */
    suspend fun createFunQuestPost(
        content: String,
        type: String = "text",
        kudosTo: Int? = null,
        mediaUrl: String? = null,
        mediaData: String? = null
    ): GenericApiResponse {
        return try {
            executeWithFallback {
                requestCreateFunQuestPost(content, type, kudosTo, mediaUrl, mediaData)
            }
        } catch (e: Exception) { GenericApiResponse(false, error = e.message) }
    }

    /**
     * mediaBase64 is forwarded as given, with no encoding or size check here. fileName falls back
     * to "upload.jpg" when the caller omits it.
     */
    suspend fun uploadFunQuestMedia(mediaBase64: String, fileName: String = "upload.jpg"): FunQuestUploadResponse {
        return try {
            executeWithFallback {
                requestUploadFunQuestMedia(mediaBase64, fileName)
            }
        } catch (e: Exception) { FunQuestUploadResponse(false, error = e.message) }
    }

    suspend fun addFunQuestComment(postId: Int, content: String): FunQuestCommentResponse {
        return try {
            executeWithFallback {
                requestAddFunQuestComment(postId, content)
            }
        } catch (e: Exception) { FunQuestCommentResponse(false, error = e.message) }
    }

    suspend fun toggleFunQuestReaction(postId: Int, reactionType: String): FunQuestReactionResponse {
        return try {
            executeWithFallback {
                requestToggleFunQuestReaction(postId, reactionType)
            }
        } catch (e: Exception) { FunQuestReactionResponse(false, error = e.message) }
    }

}
